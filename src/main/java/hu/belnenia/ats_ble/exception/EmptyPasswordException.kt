/*
 * Empty subclass of MobileAppException, so its type is its only information.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class EmptyPasswordException : MobileAppException()
