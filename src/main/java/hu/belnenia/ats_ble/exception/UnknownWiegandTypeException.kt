/*
 * Adds no state to MobileAppException; only its class distinguishes this case.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class UnknownWiegandTypeException : MobileAppException()
