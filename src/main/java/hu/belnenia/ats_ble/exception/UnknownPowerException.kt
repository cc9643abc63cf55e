/*
 * Empty MobileAppException subclass; no message or fields beyond the inherited ones.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class UnknownPowerException : MobileAppException()
