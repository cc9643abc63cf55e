/*
 * Subclass of MobileAppException adding nothing, so catch sites can tell it apart by type.
 */
package hu.belnenia.ats_ble.exception

import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException

class CharacteristicNotFoundException : MobileAppException()
