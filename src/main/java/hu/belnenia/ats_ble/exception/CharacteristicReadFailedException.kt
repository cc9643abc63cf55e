/*
 * Adds no state to MobileAppException; its class is the only distinguishing information.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class CharacteristicReadFailedException : MobileAppException()
