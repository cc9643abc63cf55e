/*
 * Declares an open base class holding one command byte; subclasses can fix that byte in their
 * constructor.
 */
package hu.belnenia.ats_ble.event

open class EventDeviceResponseArrived(val command: Byte)
