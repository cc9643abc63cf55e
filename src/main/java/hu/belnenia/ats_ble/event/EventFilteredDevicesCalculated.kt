/*
 * Carries a LinkedList of ScannedDevice and a flag telling whether that list changed.
 */
package hu.belnenia.ats_ble.event

import hu.belnenia.ats_ble.model.ScannedDevice
import java.util.LinkedList

class EventFilteredDevicesCalculated(val filteredDevices: LinkedList<ScannedDevice>, val isChanged: Boolean)
