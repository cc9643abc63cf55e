/*
 * Empty subclass of MobileAppException, distinguished from the others only by class.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class PasswordContainsZeroException : MobileAppException()
