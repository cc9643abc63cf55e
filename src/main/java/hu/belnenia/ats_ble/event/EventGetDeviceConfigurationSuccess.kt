/*
 * Carries a parsed Config and always sets the inherited command byte to
 * BleCommunicationHelper.CMD_READ_CONFIG.
 */
package hu.belnenia.ats_ble.event

import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.model.Config

data class EventGetDeviceConfigurationSuccess(val config: Config) :
    EventDeviceResponseArrived(BleCommunicationHelper.CMD_READ_CONFIG)
