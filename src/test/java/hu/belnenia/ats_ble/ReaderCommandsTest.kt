/*
 * Drives the reader list and reader settings screens by taps and typing, then checks which
 * commands reached the ReaderStandIn and what it stored. Users identify themselves with a tap.
 * Admins search, open settings with the reader's password, save the name, password, Wiegand type
 * and tags, and factory reset. Some tests switch answering off to check the timeout path and what
 * is kept when a save fails.
 */
package hu.belnenia.ats_ble

import android.content.Context
import android.os.SystemClock
import android.os.Vibrator
import android.widget.Spinner
import hu.belnenia.ats_ble.interactor.IdentifyType
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListActivity
import hu.belnenia.ats_ble.presentation.readersettings.ReaderSettingsActivity
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.stubs.Phone
import hu.belnenia.stubs.ReaderStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import hu.belnenia.ats_ble.interactor.DeviceInteractor
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

/** Jobs 4, 8-11 and 19: the commands a tap sends to a reader, through the reader stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReaderCommandsTest {

    private lateinit var phone: Phone
    private val gate = ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -55)

    @After
    fun tearDown() = phone.close()

    private fun string(id: Int) = phone.app.getString(id)

    private fun start(role: Role): Phone {
        ReaderStandIn.advertise(gate)
        // Five seconds of settling lets the scan list the reader before any tap.
        phone = Phone(role).launch().settle(5000)
        return phone
    }

    private fun openSettings(password: String) {
        // The first admin icon on the Gate row asks for the password. The 2.5 s settle covers the
        // login and the configuration read before the next check.
        phone.tapId("ivIconFirstAdmin", "Gate").type("etPassword", password).tap(string(R.string.continue_label)).settle(2500)
    }

    @Test
    fun tapIdentifiesTheUserWithTheCardNumber() {
        start(Role.USER).tap("Gate")
        assertTrue(phone.screen().contains(string(R.string.identifying)))
        phone.settle(2000)
        val mac = GlobalContext.get().koin.get<IDeviceInteractor>().getMacAddress()
        val card = DeviceInteractor.convertByteArrayToInt(mac.copyOfRange(mac.size - 4, mac.size)).toString()
        // Exactly one command goes out: 0x32, then the card number as decimal ASCII digits.
        assertArrayEquals(byteArrayOf(0x32) + card.toByteArray(), gate.commands.single())
        // A tap identification vibrates for 200 ms and leaves no dialog open.
        assertEquals(200L, shadowOf(phone.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        assertNull(phone.dialog())
    }

    @Test
    fun aReaderThatDoesNotAnswerIsReportedAfterEightSeconds() {
        gate.answering = false
        start(Role.USER)
        val sent = SystemClock.uptimeMillis()
        phone.tap("Gate")
        assertTrue(phone.screen().contains(string(R.string.identifying)))
        // The progress dialog stays until the error appears, which must be no sooner than eight
        // seconds after the tap.
        while (phone.dialog() != null) phone.settle(100)
        assertTrue(SystemClock.uptimeMillis() - sent >= 8000)
        assertTrue(phone.screen().contains(string(R.string.error_device_not_responding)))
    }

    @Test
    fun aCommandSentWhileAnotherIsInFlightWaitsForIt() {
        start(Role.USER)
        val interactor = GlobalContext.get().koin.get<IDeviceInteractor>()
        val device = interactor.getFilteredDevices().single()
        // Search and identify are issued back to back. The reader must receive 0x33 first and 0x32
        // only after it.
        interactor.search(device)
        interactor.identify(device, IdentifyType.CARD)
        phone.settle(4000)
        assertEquals(listOf(0x33.toByte(), 0x32.toByte()), gate.commands.map { it[0] })
    }

    @Test
    fun adminSearchMakesTheReaderSignal() {
        start(Role.ADMIN).tapId("ivIconSecondAdmin", "Gate").settle(2000)
        assertArrayEquals(byteArrayOf(0x33), gate.commands.single())
    }

    @Test
    fun adminOpensReaderSettingsWithItsPasswordOnly() {
        // After Continue with an empty password and a back press, Continue is still on screen.
        start(Role.ADMIN).tapId("ivIconFirstAdmin", "Gate").tap(string(R.string.continue_label)).back()
        assertTrue(phone.screen().contains(string(R.string.continue_label)))
        // A wrong password returns to the list with the not-logged-in error.
        phone.type("etPassword", "wrong").tap(string(R.string.continue_label)).settle(2500)
        assertTrue(phone.top is ReaderListActivity)
        assertTrue(phone.screen().contains(string(R.string.error_not_loggedin)))

        openSettings("12345678")
        assertTrue(phone.top is ReaderSettingsActivity)
        val screen = phone.screen()
        // The settings screen shows the name, the address, Wiegand type 26 and the EM4102 and BLE
        // tag names read from the reader.
        assertTrue(screen.containsAll(listOf("Gate", gate.address, "26", TagType.LFTAG_EM4102.friendlyName, TagType.HFTAG_BLE.friendlyName)))
        // Job 19: the installer password is stored for the reader, encrypted
        val stored = GlobalContext.get().koin.get<IPreferences>().getString(gate.address)
        assertNotEquals("12345678", stored)
        assertEquals("12345678", GlobalContext.get().koin.get<IDeviceInteractor>().getInstallerPassword(
            GlobalContext.get().koin.get<IDeviceInteractor>().selectedDevice!!))
    }

    @Test
    fun adminSavesNamePasswordWiegandAndTags() {
        start(Role.ADMIN)
        openSettings("12345678")
        phone.tapId("ivEdit").type("etReaderName", "Hall").type("etNewPassword", "secret1")
            .type("etNewPasswordAgain", "secret2").tap(string(R.string.save))
        // Different new passwords are refused with a message before anything reaches the reader.
        assertTrue(phone.screen().contains(string(R.string.reader_settings_passwords_not_matching)))
        phone.tap(string(R.string.ok)).type("etNewPasswordAgain", "secret1")
        (phone.view("spWiegandType") as Spinner).setSelection(2)
        phone.tap(TagType.HFTAG_BLE.friendlyName).tap(string(R.string.save)).settle(3000)

        assertTrue(phone.top is ReaderListActivity)
        assertTrue(phone.screen().contains(string(R.string.save_success)))
        assertEquals("Hall", gate.name)
        assertEquals("secret1", gate.password)
        // Spinner position 2 reaches the reader as Wiegand type 34.
        assertEquals(34, gate.wiegandType)
        // After the save, the reader's enabled tags are the EM4102 and HITAG1S flags combined as a
        // bit mask.
        assertEquals(TagType.LFTAG_EM4102.flag or TagType.LFTAG_HITAG1S.flag, gate.enabledTags)
        val interactor = GlobalContext.get().koin.get<IDeviceInteractor>()
        assertEquals("secret1", interactor.getInstallerPassword(interactor.selectedDevice!!))
    }

    @Test
    fun aPasswordTheReaderDidNotTakeIsNotStoredByALaterSave() {
        start(Role.ADMIN)
        openSettings("12345678")
        gate.answering = false
        // With the reader silent, 9 s of settling lets the save time out, and the settings screen
        // stays open.
        phone.tapId("ivEdit").type("etNewPassword", "secret1").type("etNewPasswordAgain", "secret1").tap(string(R.string.save)).settle(9000)
        assertTrue(phone.top is ReaderSettingsActivity)
        gate.answering = true
        // This save leaves the password fields empty. The name is still saved, and the stored
        // installer password must stay the one used to log in.
        phone.type("etNewPassword", "").type("etNewPasswordAgain", "").type("etReaderName", "Hall").tap(string(R.string.save)).settle(3000)
        assertEquals("Hall", gate.name)
        val interactor = GlobalContext.get().koin.get<IDeviceInteractor>()
        assertEquals("12345678", interactor.getInstallerPassword(interactor.selectedDevice!!))
    }

    @Test
    fun adminFactoryResetsTheReader() {
        gate.password = "secret"
        start(Role.ADMIN)
        openSettings("secret")
        // a save refused for mismatching passwords leaves no save in progress
        phone.tapId("ivEdit").type("etNewPassword", "a").type("etNewPasswordAgain", "b").tap(string(R.string.save)).tap(string(R.string.ok))
        phone.tap(string(R.string.reset_dialog_title))
        assertTrue(phone.screen().contains(string(R.string.reset_dialog_description)))
        phone.tap(string(R.string.yes))
        // The progress dialog shows while the reset runs.
        assertTrue(phone.dialog()!!.isShowing)
        phone.settle(3000)
        assertTrue(phone.top is ReaderListActivity)
        assertTrue(phone.screen().contains(string(R.string.factory_reset_success)))
        // The reset gives the reader back password 12345678, and 0x34 is the last command it
        // received.
        assertEquals("12345678", gate.password)
        assertArrayEquals(byteArrayOf(0x34), gate.commands.last())
    }
}
