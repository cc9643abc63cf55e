/*
 * Checks the two ways a listed reader is identified without a tap on its row. One is coming near
 * enough, at the distance chosen on the settings screen. The other is a triple tap of the phone
 * when gesture mode is on. Success is counted as identify commands (0x32 followed by the card
 * number) received by the ReaderStandIn.
 */
package hu.belnenia.ats_ble

import android.content.Context
import android.hardware.SensorManager
import android.os.Vibrator
import android.widget.SeekBar
import android.widget.Spinner
import hu.belnenia.ats_ble.interactor.ISettingsInteractor
import hu.belnenia.ats_ble.utility.AccelerometerCallback
import hu.belnenia.stubs.Phone
import hu.belnenia.stubs.ReaderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import hu.belnenia.ats_ble.interactor.DeviceInteractor
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

/** Jobs 5 and 6: automatic and tap-tap identification. */
@RunWith(RobolectricTestRunner::class)
class IdentificationTest {

    private lateinit var phone: Phone
    private val gate = ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -60)

    @After
    fun tearDown() = phone.close()

    private fun identified(): Int {
        val mac = GlobalContext.get().koin.get<IDeviceInteractor>().getMacAddress()
        // The card number is the last four bytes of the phone's MAC address, read as an Int and
        // written in decimal.
        val card = DeviceInteractor.convertByteArrayToInt(mac.copyOfRange(mac.size - 4, mac.size)).toString()
        return gate.commands.count { it.contentEquals(byteArrayOf(0x32) + card.toByteArray()) }
    }

    private fun start(): Phone {
        ReaderStandIn.advertise(gate)
        phone = Phone()
        // Readers are advertised before the Phone is built, and start ends on the screen opened
        // from ivSettings.
        return phone.launch().settle(2500).tapId("ivSettings")
    }

    @Test
    fun nearReaderIsIdentifiedOnceAndAgainAfterItWasWeak() {
        // near: stronger than -43 on 1 scan; re-open: -67 or weaker for 2 seconds
        (start().view("spChooseCalibrationDistancce") as Spinner).setSelection(1)
        // At -60 the reader is not near enough, so nothing is sent yet.
        phone.settle().back().settle(1500)
        assertEquals(0, identified())
        gate.rssi = -40
        phone.settle(1500)
        assertEquals(1, identified())
        // Staying near for three more seconds sends nothing, because a notified reader is
        // identified again only after it reopens.
        phone.settle(3000)
        assertEquals(1, identified())
        gate.rssi = -75
        // 3.5 s at -75 is longer than the two weak seconds the reopen rule needs.
        phone.settle(3500)
        gate.rssi = -40
        phone.settle(1500)
        assertEquals(2, identified())
    }

    @Test
    fun threeTapsIdentifyAListedReaderWithTheStoredThreshold() {
        start().tap(phone.app.getString(R.string.gesture_mode_dialog_title)).tap(phone.app.getString(R.string.turn_on))
        (phone.view("sbTapModeThreshold") as SeekBar).progress = 90
        val settings = GlobalContext.get().koin.get<ISettingsInteractor>()
        assertTrue(settings.isGestureMode())
        // A seekbar progress of 90 must be stored as a threshold of 100, and the accelerometer
        // callback must use the same value.
        assertEquals(100, settings.getTapTapTrashhold())
        val callback = GlobalContext.get().koin.get<AccelerometerCallback>()
        assertEquals(100.0, callback.peakThreshold, 0.0)
        phone.back().settle(1500)
        assertTrue(shadowOf(phone.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).hasListener(callback))
        assertEquals(0, identified())
        phone.taps(3).settle(1500)
        assertEquals(1, identified())
        // A tap-tap identification vibrates for 700 ms.
        assertEquals(700L, shadowOf(phone.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }
}
