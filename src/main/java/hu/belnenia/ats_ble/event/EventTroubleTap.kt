/*
 * Declares a fieldless marker class whose type alone is the signal.
 */
package hu.belnenia.ats_ble.event

class EventTroubleTap
