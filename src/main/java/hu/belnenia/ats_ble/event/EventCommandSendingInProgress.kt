package hu.belnenia.ats_ble.event

/**
 * Posted when a command list starts going to the named device.
 */
class EventCommandSendingInProgress(val deviceName: String)
