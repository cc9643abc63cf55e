/*
 * Wraps a nullable list of byte arrays; data-class equality compares those arrays by identity.
 */
package hu.belnenia.ats_ble.event

data class CommandResponseEvent(val responses: List<ByteArray>?)
