/*
 * Subclass of MobileAppException adding nothing, so catch sites match by type.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class UnknownCMDException : MobileAppException()
