/*
 * Turns each scanned device's timestamped RSSI readings into ten one-second averages on a
 * background thread. It then removes devices from the notified and to-identify maps once they have
 * been weak or absent long enough, and rebuilds the list of devices strong enough to show.
 * doInBackground runs trimming, averaging, the notified check and filtering in that order, because
 * each step reads what the previous one left on the shared ScannedDevice objects. The result is
 * posted on the EventBus and returned, with a flag saying whether the shown list changed.
 */
package hu.belnenia.ats_ble.utility

import android.os.AsyncTask

import de.greenrobot.event.EventBus

import hu.belnenia.ats_ble.event.EventDeviceScanEnded
import hu.belnenia.ats_ble.event.EventFilteredDevicesCalculated
import hu.belnenia.ats_ble.interactor.ICalibrationSettingsInteractor
import hu.belnenia.ats_ble.model.ScannedDevice

import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.LinkedList

import kotlin.Pair

import org.koin.core.KoinComponent
import org.koin.core.inject

class ScannerDeviceParameterCalculator(
        allScannedDevice: List<ScannedDevice>,
        filteredDevices: LinkedList<ScannedDevice>,
        private val notifiedDevices: HashMap<String, Int>,
        private val deviceToIdentify: HashMap<String, Int>
) : AsyncTask<Void?, EventFilteredDevicesCalculated?, EventFilteredDevicesCalculated?>(), KoinComponent {

	/**
	 * toMutableList copies only the list; the ScannedDevice elements are shared, so the RSSI lists
	 * rewritten below change the caller's objects too.
	 */
	val allScannedDeviceCopied: MutableList<ScannedDevice> = allScannedDevice.toMutableList()
	val filteredDevicesCopied: MutableList<ScannedDevice> = filteredDevices.toMutableList()
	private val eventBus: EventBus by inject()
	private val logwriter: ILogWriter by inject()
	private val calibrationSettingsInteractor: ICalibrationSettingsInteractor by inject()

	override fun onPreExecute() {
		super.onPreExecute()
	}

	override fun doInBackground(vararg params: Void?): EventFilteredDevicesCalculated? {
		// All scanned device rssi queue is cleaning up for previous 10 sec.
		clearDeviceRssiDetails(allScannedDeviceCopied)
		// Calculate all device rssi average for 10 sec with
		// current rssi date time set for 10 sec
		calculateAvgRssiList(allScannedDeviceCopied)
		logwriter.addToLog(notifiedDevices)
		//Check if process is notified device is not more than calibrated time in area
		try {
			// Keys are read by position from a copy taken before the pass, so removing one inside
			// the loop shifts nothing; any exception ends the whole check silently.
			val notifiedKeys = notifiedDevices.keys.toList()
			for (j in notifiedKeys.indices) {
				for (i in allScannedDeviceCopied.indices) {
					if (allScannedDeviceCopied[i].device.address == notifiedKeys[j]) {
						// start is the first of the last loadReOpenTime slots; with loadReOpenTime
						// 3 it is 7, so slots 7 to 9, the newest three seconds, are checked.
						var start = 9 - calibrationSettingsInteractor.loadReOpenTime() + 1
						var n = 0
						var stopped = true

						val avgList = allScannedDeviceCopied[i].rssiAvgList
						if (avgList.isNotEmpty() && avgList.size == 10) {
							val checkStopped = start != 0
							stopped = checkStopped
							var countable = true
							if (start != 0 && avgList[start] == 0) {
								// Look backwards for a weak slot directly followed by an empty one
								countable = false
								var k = start - 1
								while (k >= 0) {
									if (avgList[k] <= calibrationSettingsInteractor.loadReOpen() && avgList[k + 1] == 0) {
										start = k
										countable = true
										break
									}
									k--
								}
							}
							// Count the slots where the device was weak or missing
							if (countable) {
								for (k in start..9) {
									// A zero slot means no reading in that second, so missing and
									// weak (at or below loadReOpen) count alike; with loadReOpen
									// -80, slots -85, 0 and -90 give n = 3.
									if (avgList[k] == 0 || avgList[k] <= calibrationSettingsInteractor.loadReOpen()) {
										n++
									}
								}
							}
							// With start 0 (loadReOpenTime 10) the count covers every slot, so
							// stopped stays false and the count alone decides.
							if (checkStopped) {
								// stopped ends true only when all ten slots are zero, that is,
								// when there was no reading at all in the last ten seconds.
								for (k in 0..9) {
									if (avgList[k] != 0) {
										stopped = false
										break
									}
								}
							}
						}

						// A list without exactly ten slots leaves stopped true, so such a device
						// is removed as well.
						if (n >= calibrationSettingsInteractor.loadReOpenTime() || stopped) {
							logwriter.addToLog(LogWriter.REMOVE_NOTIFIED_DEVICE, allScannedDeviceCopied[i].showableName + " " + n)
							val key = notifiedKeys[j]
							notifiedDevices.remove(key)
							deviceToIdentify.remove(key)
						}
					}
				}
			}
		} catch (e: Exception) {
		}
		return filterDeviceByRssi(allScannedDeviceCopied)
	}

	override fun onPostExecute(result: EventFilteredDevicesCalculated?) {
		super.onPostExecute(result)
	}

	private fun clearDeviceRssiDetails(devices: MutableList<ScannedDevice>) {
		synchronized(devices)
		{
			try {
				if (devices.isNotEmpty()) {
					for (i in devices.indices) {
						val device: ScannedDevice = devices[i]
						// Readings younger than ten seconds are put back sorted oldest first;
						// older ones are dropped from the device for good.
						val fillRssiDate: LinkedList<Pair<Date, Int>> = LinkedList()
						try {
							for (y in device.rssiDateList.indices) {
								if (Date().time - device.rssiDateList[y].first.time < 10 * 1000L) {
									fillRssiDate.add(device.rssiDateList[y])
								}
							}
							device.rssiDateList.clear()
							Collections.sort(fillRssiDate) { o1, o2 -> o1.first.compareTo(o2.first) }
							device.rssiDateList.addAll(fillRssiDate)
						} catch (e: NullPointerException) {
						}
					}
				}
			} catch (e: Exception) {
			}
		}
	}

	private fun calculateAvgRssiList(devices: MutableList<ScannedDevice>) {
		synchronized(devices)
		{
			if (devices.isNotEmpty()) {
				var avgSum: Int
				var avgCount: Int
				try {
					for (deviceElement in devices.indices) {
						val device: ScannedDevice = devices[deviceElement]

						device.rssiAvgList.clear()
						val clearDate = Date()
						// rssiAvgList gets ten entries, oldest first: the first averages readings
						// 9 to 10 seconds old and the last those under 1 second old. Both bounds
						// are strict, so a reading exactly 1000 or 2000 ms old falls in no slot.
						for (index in 10 downTo 1) {
							avgSum = 0
							avgCount = 0
							for (i in device.rssiDateList.indices) {
								try {
									val rssiDate = device.rssiDateList[i]
									if (clearDate.time - rssiDate.first.time > (index - 1) * 1000L &&
											clearDate.time - rssiDate.first.time < index * 1000L
									) {
										// Summarize all rssi record between
										// time ranges
										avgSum += rssiDate.second
										avgCount++
									}
								} catch (e: NullPointerException) {
								}
							}
							// Save avg rssi if we have records in
							// the relative time slot otherwise set it to 0
							if (avgCount != 0) {
								// Integer division truncates toward zero, so -70 and -73 average
								// to -71.
								device.rssiAvgList.add(avgSum / avgCount)
							} else {
								device.rssiAvgList.add(0)
							}
						}
						logwriter.addToLog(device)
					}
				} catch (e: Exception) {
				}
			}
		}
	}

	private fun filterDeviceByRssi(devices: MutableList<ScannedDevice>): EventFilteredDevicesCalculated {
		var refreshed = false
		synchronized(devices)
		{
			// The previous result is kept in filteredDevicesClone so the new list can be compared
			// with it below.
			val filteredDevicesClone = LinkedList<ScannedDevice>()
			filteredDevicesClone.addAll(filteredDevicesCopied)
			filteredDevicesCopied.clear()

			try {
				for (i in devices.indices) {
					val device = devices[i]
					// Only the newest slot decides. BLE RSSI is negative, so 0 here means no
					// reading in the last second, and it becomes loadInvisible - 1, which always
					// fails the threshold; with loadInvisible -80, -70 passes and 0 becomes -81.
					val correction: Int = device.rssiAvgList[device.rssiAvgList.size - 1]
					var differenceCorrection: Int = correction
					if (correction >= 0) {
						differenceCorrection = calibrationSettingsInteractor.loadInvisible() - 1
					}

					if (differenceCorrection >= calibrationSettingsInteractor.loadInvisible()) {
						filteredDevicesCopied.add(device)
					}

				}
			} catch (e: java.lang.Exception) {

			}

			try {
				// refreshed is set when the count changed, or when a previous device's address is
				// missing from the new list or its showableName differs; reordering alone is not a
				// change.
				if (filteredDevicesClone.size == filteredDevicesCopied.size) {
					for (cloneDeviceElement in filteredDevicesClone.indices) {
						var altered = false
						var foundMatch = false
						for (index in filteredDevicesCopied.indices) {
							if (filteredDevicesClone[cloneDeviceElement].device.address == filteredDevicesCopied[index].device.address) {
								altered = filteredDevicesClone[cloneDeviceElement].showableName != filteredDevicesCopied[index].showableName
								foundMatch = true
								break
							}
						}
						if (altered || !foundMatch) {
							refreshed = true
							break
						}
					}
				} else {
					refreshed = true
				}
			} catch (e: java.lang.Exception) {

			}
		}
		// Strongest last average rssi first
		Collections.sort(filteredDevicesCopied) { o1, o2 ->
			if (o1.rssiAvgList.size == 10 && o2.rssiAvgList.size == 10) {
				o1.rssiAvgList[9].compareTo(o2.rssiAvgList[9]) * -1
			} else {
				0
			}
		}
		val filteredDevicesResult = EventFilteredDevicesCalculated(LinkedList(filteredDevicesCopied), refreshed)
		eventBus.post(filteredDevicesResult)
		eventBus.post(EventDeviceScanEnded("RSSI refresh"))
		return filteredDevicesResult
	}
}
