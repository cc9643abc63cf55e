/*
 * Declares a memberless exception subtype of MobileAppException, built through its no-argument
 * constructor.
 */
package hu.belnenia.cvframeworklibrary.repository.exceptions

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class DatabaseOperationOnMainThreadException : MobileAppException()
