/*
 * Declares a stateless MobileAppException subclass, told apart from the others by type.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class UnknownTagException : MobileAppException()
