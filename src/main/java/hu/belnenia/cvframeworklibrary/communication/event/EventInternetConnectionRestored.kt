/*
 * Empty class with no state or behaviour; only its type distinguishes it.
 */
package hu.belnenia.cvframeworklibrary.communication.event

class EventInternetConnectionRestored
