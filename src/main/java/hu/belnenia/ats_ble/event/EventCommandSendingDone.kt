/*
 * Declares an empty marker class, so a receiver can tell it apart only by type.
 */
package hu.belnenia.ats_ble.event

class EventCommandSendingDone
