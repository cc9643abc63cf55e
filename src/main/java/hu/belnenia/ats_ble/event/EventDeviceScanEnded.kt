/*
 * Carries a single non-null String in its response field, and nothing more.
 */
package hu.belnenia.ats_ble.event

class EventDeviceScanEnded(val response: String)
