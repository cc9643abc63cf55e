/*
 * Subclass of MobileAppException with no fields or message; only its type identifies the case.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class CMDLengthException : MobileAppException()
