/*
 * Subclass of MobileAppException with no extra state; only its type tells cases apart.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class EncryptingException : MobileAppException()
