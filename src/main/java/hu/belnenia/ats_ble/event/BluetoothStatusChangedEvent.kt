/*
 * Declares a fieldless class, so a receiver can only react to its type.
 */
package hu.belnenia.ats_ble.event

class BluetoothStatusChangedEvent
