/*
 * Checks rules apart from the screens. These are ScannerDeviceParameterCalculator's per-second
 * RSSI averages, its filtering and its reopening of notified readers, AccelerometerCallback's
 * triple-tap detection, DeviceInteractor.RssiComparator and LogWriter. ScannedDevice objects are
 * built with RSSI samples dated back from now, so the time windows are tested without waiting.
 */
package hu.belnenia.ats_ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Environment
import de.greenrobot.event.EventBus
import hu.belnenia.ats_ble.event.EventTroubleTap
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.utility.AccelerometerCallback
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.ats_ble.utility.LogWriter
import hu.belnenia.ats_ble.utility.ScannerDeviceParameterCalculator
import hu.belnenia.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import hu.belnenia.ats_ble.interactor.DeviceInteractor
import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.Executor

/** The rules jobs 5-7 rest on: RSSI averaging, filtering and re-open, tap detection, the RSSI comparator; job 20's log. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val phone = Phone()

    @After
    fun tearDown() = phone.close()

    /** A reader with RSSI samples taken the given milliseconds ago. */
    private fun device(address: String, vararg samples: Pair<Long, Int>) =
        ScannedDevice(address, 0, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), Date(), -59, "").apply {
            // Each pair gives how many milliseconds ago the sample was taken, and its RSSI.
            val now = System.currentTimeMillis()
            samples.forEach { (ago, rssi) -> rssiDateList.add(Pair(Date(now - ago), rssi)) }
        }

    /**
     * The direct executor runs the task on the calling thread, so get returns at once. The
     * notified map is passed in together with a copy of itself.
     */
    private fun calculate(devices: List<ScannedDevice>, notified: HashMap<String, Int> = HashMap()) =
        ScannerDeviceParameterCalculator(devices, LinkedList(), notified, HashMap(notified)).executeOnExecutor(Executor { it.run() }).get()!!

    /** Whether a notified reader may be identified again (defaults: re-open at -67 or weaker for 2 s). */
    private fun reopens(device: ScannedDevice) = hashMapOf(device.device.address to 0).also { calculate(listOf(device), it) }.isEmpty()

    @Test
    fun readersAreAveragedPerSecondFilteredAndReopened() {
        val weaker = device("C0:FF:EE:00:00:01", 400L to -64)
        val near = device("C0:FF:EE:00:00:02", 300L to -50, 600L to -60, 1500L to -70, 11000L to -40)
        val invisible = device("C0:FF:EE:00:00:03", 500L to -66)
        val silent = device("C0:FF:EE:00:00:04", 2500L to -40)
        val result = calculate(listOf(weaker, near, invisible, silent))
        // The 11 s old sample is dropped, leaving three.
        assertEquals(3, near.rssiDateList.size)
        // There are ten one-second slots, oldest first, with zero where a slot is empty. -70 comes
        // from the sample 1.5 s ago, and -55 is the average of -50 and -60 from the last second.
        assertEquals(List(8) { 0 } + listOf(-70, -55), near.rssiAvgList)
        // Near comes before weaker. The reader at -66 is left out while the one at -64 stays, and
        // a reader whose only sample is 2.5 s old is left out despite -40.
        assertEquals(listOf(near.device.address, weaker.device.address), result.filteredDevices.map { it.device.address })
        assertTrue(result.isChanged)

        // Two recent samples, both at -67 or weaker, reopen the reader, and a strong latest sample
        // does not. A reader with no sample in the last two seconds, or with only a stale one,
        // also reopens.
        assertTrue(reopens(device("C0:FF:EE:00:00:05", 500L to -70, 1500L to -68, 5000L to -40)))
        assertFalse(reopens(device("C0:FF:EE:00:00:06", 500L to -50, 1500L to -70)))
        assertTrue(reopens(device("C0:FF:EE:00:00:07", 2500L to -70, 5000L to -40)))
        assertTrue(reopens(device("C0:FF:EE:00:00:08", 12000L to -40)))
        // two notified readers gone in the same pass both re-open, listed in the other order than the map's
        val gone = listOf(device("C0:FF:EE:00:00:09", 12000L to -40), device("C0:FF:EE:00:00:0A", 12000L to -40))
        val notified = HashMap(gone.associate { it.device.address to 0 })
        calculate(gone.sortedByDescending { notified.keys.indexOf(it.device.address) }, notified)
        assertEquals(emptyMap<String, Int>(), notified)
    }

    class Taps {
        var count = 0
        fun onEvent(event: EventTroubleTap) { count++ }
    }

    @Test
    fun threeSeparatePeaksOnAnUprightPhoneAreATripleTap() {
        val sensorManager = phone.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val callback = AccelerometerCallback().apply { delay = 0 }
        sensorManager.registerListener(callback, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST)
        // Triple taps arrive as EventTroubleTap on the Koin-held EventBus.
        val taps = Taps().also { GlobalContext.get().koin.get<EventBus>().register(it) }
        callback.peakThreshold = 10.0
        phone.taps(3)
        assertEquals("soft taps under the default threshold", 0, taps.count)
        // With threshold 10, three taps of strength 3 give one event where default-strength taps
        // gave none.
        phone.taps(3, strength = 3f)
        assertEquals(1, taps.count)
        callback.peakThreshold = 100.0
        phone.taps(2)
        phone.taps(3, upright = false)
        // At threshold 100, two taps, or three on a phone lying flat, give no event. Three upright
        // taps then give the second event.
        assertEquals("two taps, or a phone lying flat", 1, taps.count)
        phone.taps(3)
        assertEquals(2, taps.count)
    }

    @Test
    fun comparatorOrdersByRisingCountAndTheLogStaysOff() {
        val pairs = listOf(3, 1, 2).map { device("C0:FF:EE:00:00:0$it") to it }
        // The pairs sort by their Int, lowest first.
        assertEquals(listOf(1, 2, 3), pairs.sortedWith(DeviceInteractor.RssiComparator()).map { it.second })

        val log = GlobalContext.get().koin.get<ILogWriter>()
        assertTrue(log is LogWriter)
        log.addToLog("KEY", "value")
        phone.settle(200)
        // A log entry must create no folder on external storage.
        assertFalse(File(Environment.getExternalStorageDirectory(), "MaxReader").exists())
    }
}
