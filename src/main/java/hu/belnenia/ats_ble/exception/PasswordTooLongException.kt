/*
 * MobileAppException subclass without any state; its type is all it carries.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class PasswordTooLongException : MobileAppException()
