/*
 * Holds one scanned Bluetooth device with its name, signal strength, scan time and service UUID;
 * favourite starts false and both RSSI lists start empty.
 */
package hu.belnenia.ats_ble.model

import android.bluetooth.BluetoothDevice
import java.util.Date
import java.util.LinkedList

data class ScannedDevice(
    var showableName: String,
    var rssi: Int,
    var device: BluetoothDevice,
    var scanTime: Date,
    var txLevel: Int,
    var atsServiceUUID: String,
    var isFavourite: Boolean = false,
    var rssiDateList: LinkedList<Pair<Date, Int>> = LinkedList(),
    var rssiAvgList: LinkedList<Int> = LinkedList()
)
