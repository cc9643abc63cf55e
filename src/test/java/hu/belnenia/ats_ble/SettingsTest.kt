/*
 * Robolectric tests that drive the app through a Phone to check the settings screen, the
 * calibration settings sliders and the calibration flow. Each test builds its own Phone, and
 * tearDown closes it. After each UI action the test reads the result back from Koin's global
 * context: the settings interactor, the calibration settings interactor and the stored
 * preferences. A reader is made visible with ReaderStandIn.advertise, and settle calls give timed
 * work its delay before the next check.
 */
package hu.belnenia.ats_ble

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import de.greenrobot.event.EventBus
import hu.belnenia.ats_ble.event.CalibrateEnded
import hu.belnenia.ats_ble.interactor.ICalibrationSettingsInteractor
import hu.belnenia.ats_ble.interactor.ISettingsInteractor
import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.presentation.calibration.CalibrationActivity
import hu.belnenia.ats_ble.presentation.calibrationsettings.CalibrationSettingsActivity
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListActivity
import hu.belnenia.ats_ble.presentation.settings.SettingsActivity
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.stubs.Phone
import hu.belnenia.stubs.ReaderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import hu.belnenia.ats_ble.interactor.DeviceInteractor
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

/** Jobs 12-14: settings, calibration settings and calibration. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Every test must assign this before it ends, because tearDown reads it and an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var phone: Phone

    @After
    fun tearDown() = phone.close()

    private fun string(id: Int) = phone.app.getString(id)
    /**
     * A getter, so each access looks the interactor up in whatever Koin context is current.
     */
    private val settings get() = GlobalContext.get().koin.get<ISettingsInteractor>()

    @Test
    fun cardNumberLanguageDistanceAndInfo() {
        // The reader is advertised before launch, so it is already present when the reader list
        // first shows.
        ReaderStandIn.advertise(ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -55))
        // StartTest shows the splash is left between 1900 and 2050 ms, so 2500 ms lands on the
        // reader list.
        phone = Phone().launch().settle(2500)
        // Kept so the test can check later that the language change rebuilt the list screen as a
        // new instance.
        val list = phone.top
        phone.tapId("ivSettings")
        val mac = GlobalContext.get().koin.get<IDeviceInteractor>().getMacAddress()
        // The card number is the last four bytes of the MAC read as an int; for a six-byte MAC
        // this is copyOfRange(2, 6).
        val card = DeviceInteractor.convertByteArrayToInt(mac.copyOfRange(mac.size - 4, mac.size)).toString()
        // Long-pressing the shown number must put it on the clipboard and raise a toast, which
        // screen() renders with a "[toast] " prefix.
        phone.longPress(card)
        val clipboard = phone.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(card, clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(phone.screen().contains("[toast] " + string(R.string.card_number_copied)))

        (phone.view("spChooseCalibrationDistancce") as Spinner).setSelection(2)
        // Settling lets the spinner's selection listener run; index 2 is expected to store MID.
        phone.settle()
        assertEquals(CalibrationDistance.MID, settings.getSelectedCalibrationDistance())

        phone.tap(string(R.string.info))
        // elsewhere holds intents that leave the app; single() also asserts that exactly one was
        // sent.
        assertEquals(Intent.ACTION_VIEW, phone.elsewhere.single().action)
        assertEquals("https://company.example/en", phone.elsewhere.single().dataString)

        (phone.view("spChooseLanguage") as Spinner).setSelection(0)
        // Index 0 switches the language; the settings screen is rebuilt with its Hungarian title.
        phone.settle()
        assertTrue(phone.top is SettingsActivity && phone.screen().contains("Beállítások"))
        phone.back()
        assertTrue(phone.top is ReaderListActivity)
        // Going back must reach a new list instance whose resources are already Hungarian.
        assertNotSame(list, phone.top)
        assertEquals("Beállítások", phone.top.getString(R.string.settings))
    }

    @Test
    fun calibrationSettingsStoreTheConvertedValues() {
        // No reader is advertised; the calibration settings screen is opened directly by intent.
        phone = Phone()
        val intent = Intent(phone.app, CalibrationSettingsActivity::class.java)
        phone.open(intent)
        // slider: progress set, value shown and stored
        val sliders = listOf("sBNear" to 20, "sbMid" to 25, "sbFar" to 30, "sbInvisible" to 25,
            "sbReOpen" to 30, "sbOpenCounter" to 2, "sbReOpenTime" to 4)
        // Setting progress alone must store the converted value, with no separate save step.
        sliders.forEach { (id, progress) -> (phone.view(id) as SeekBar).progress = progress }
        // Worked from these numbers: near, mid and far store -30 minus progress (20 gives -50);
        // invisible and re-open store -40 minus progress (25 gives -65); the counter and time
        // store progress plus 1 (2 gives 3). The model takes the open counter before the re-open
        // value.
        val expected = hu.belnenia.ats_ble.model.CalibrationModel(-50, -55, -60, -65, 3, -70, 5)
        assertEquals(expected, GlobalContext.get().koin.get<ICalibrationSettingsInteractor>().loadCalibrationModel())
        // Reopening must load the stored values back into both the sliders and their labels.
        phone.back().open(intent)
        assertEquals(sliders.map { it.second }, sliders.map { (phone.view(it.first) as SeekBar).progress })
        val values = { listOf("tvNearValue", "tvMidValue", "tvFarValue", "tvInvisibleValue", "tvReOpenValue", "tvOpenCounterValue",
                "tvReOpenTimeValue").map { (phone.view(it) as TextView).text.toString() } }
        // The labels follow the slider order, so the counter's 3 comes after the re-open value
        // -70.
        assertEquals(listOf("-50", "-55", "-60", "-65", "-70", "3", "5"), values())
        // the lowest settings are shown as stored too
        sliders.forEach { (id, _) -> (phone.view(id) as SeekBar).progress = 0 }
        phone.back().open(intent)
        // Progress 0 gives the lowest values: -30, -40 and 1 by the same rules.
        assertEquals(listOf("-30", "-30", "-30", "-40", "-40", "1", "1"), values())
    }

    @Test
    fun calibrationNeedsAReaderCanBeCancelledAndStoresASteadySignal() {
        // No reader is advertised yet, so the first calibrate must be refused with a toast.
        phone = Phone()
        // Present mode opens the calibration screen; there the calibrate button starts the run.
        phone.launch().settle(2500).tapId("ivSettings").tap(string(R.string.present_mode))
        assertTrue(phone.top is CalibrationActivity)
        phone.tap(string(R.string.calibrate))
        assertTrue(phone.screen().contains("[toast] " + string(R.string.not_available_device)))

        val gate = ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -50)
        ReaderStandIn.advertise(gate)
        // After the reader appears, calibrate and then cancel must return to settings and show the
        // cancel message.
        phone.settle(2500).tap(string(R.string.calibrate)).tap(string(R.string.cancel))
        assertTrue(phone.top is SettingsActivity && phone.screen().contains(string(R.string.calibration_cancel)))

        phone.tap(string(R.string.present_mode)).tap(string(R.string.calibrate))
        // five samples that stray more than 5 from their average do not calibrate
        for (rssi in listOf(-50, -62, -50, -62, -50, -62, -50, -62)) {
            // The signal alternates between -50 and -62 every 250 ms; five of these samples, -50,
            // -62, -50, -62, -50, average -54.8, so -62 is off by 7.2.
            gate.rssi = rssi
            phone.settle(250)
        }
        // The calibration dialog is still open and presenter mode is still off.
        assertTrue(phone.top is CalibrationActivity && phone.dialog() != null)
        assertFalse(settings.isPresenterMode())
        gate.rssi = -58
        // A steady -58 held for 3.5 s must be stored under CALIBRATED_DEVICE; presenter mode is
        // then on and the app is back on settings.
        phone.settle(3500)
        assertEquals(-58, GlobalContext.get().koin.get<IPreferences>().getInt("CALIBRATED_DEVICE"))
        assertTrue(settings.isPresenterMode())
        assertTrue(phone.top is SettingsActivity)
    }

    @Test
    fun cancelAfterTheCalibrationEndedLeavesTheAppRunning() {
        ReaderStandIn.advertise(ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -50))
        phone = Phone()
        // settle(5000) gives the reader time to appear before calibrate is tapped.
        phone.launch().settle(5000).tapId("ivSettings").tap(string(R.string.present_mode)).tap(string(R.string.calibrate))
        // the calibration ends while the dialog is held for its 2 s minimum
        EventBus.getDefault().post(CalibrateEnded())
        // Cancel arrives after CalibrateEnded was posted; the app must still land on settings with
        // the cancel message.
        phone.tap(string(R.string.cancel)).settle(2500)
        assertTrue(phone.top is SettingsActivity && phone.screen().contains(string(R.string.calibration_cancel)))
    }
}
