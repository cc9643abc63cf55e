/*
 * Declares a class with no state, so its type is the whole message.
 */
package hu.belnenia.ats_ble.event

class CalibrateEnded
