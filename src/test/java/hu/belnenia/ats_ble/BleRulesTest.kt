/*
 * Checks the byte-level rules between the app and a reader. Response frames must turn into
 * configurations or error events, a command must be encrypted into blocks and its reply decrypted,
 * and passwords and names must keep to their length and content limits. The recorder collects
 * EventBus events in arrival order, so the assertions read the list by position.
 */
package hu.belnenia.ats_ble

import de.greenrobot.event.EventBus
import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.communication.GattCallback
import hu.belnenia.ats_ble.communication.IBleCommunicationHelper
import hu.belnenia.ats_ble.event.CommandResponseEvent
import hu.belnenia.ats_ble.event.EventGetDeviceConfigurationSuccess
import hu.belnenia.ats_ble.exception.EmptyNameException
import hu.belnenia.ats_ble.exception.EmptyPasswordException
import hu.belnenia.ats_ble.exception.NameTooLongException
import hu.belnenia.ats_ble.exception.PasswordContainsZeroException
import hu.belnenia.ats_ble.exception.PasswordTooLongException
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.utility.EncryptionHelper
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.stubs.Phone
import hu.belnenia.stubs.ReaderStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import hu.belnenia.ats_ble.interactor.IDeviceInteractor
import java.util.Date

/** Job 18's rules: frames from the reader, the key exchange's blocks, and what the reader accepts. */
@RunWith(RobolectricTestRunner::class)
class BleRulesTest {

    private val phone = Phone()
    private val koin = GlobalContext.get().koin
    private val events = mutableListOf<Any>()
    /**
     * EventBus finds these handlers by the onEvent name and the parameter type. Each delivered
     * event is appended to events.
     */
    private val recorder = object {
        fun onEvent(event: CommandResponseEvent) = events.add(event)
        fun onEvent(event: EventGetDeviceConfigurationSuccess) = events.add(event)
        fun onEvent(event: MobileAppException) = events.add(event)
    }

    @After
    fun tearDown() = phone.close()

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun readerFramesBecomeConfigsAndMessages() {
        EventBus.getDefault().register(recorder)
        // GattCallback's own error frame for a device without the service
        GattCallback(listOf(bytes(0x33))).onServicesDiscovered(null, 0)
        // With a null gatt and status 0, GattCallback delivers its own response for the queued
        // command. That response is taken out of events here and reused as the last frame below.
        val gattError = (events.removeAt(0) as CommandResponseEvent).responses!!.single()
        // Three configuration frames come first, followed by four frames that each produce a
        // MobileAppException. Their results are expected in this same order.
        val frames = listOf(
            bytes(0xC0, 4, 0xC8, 0, 0, 0, 0, 0, 0, 3, 0xC9, 0, 0, 1, 0, 0, 0, 1, 0xCA, 0, 34, 0xCB, 0, 2),
            // truncated inside the enabled tags: what was read so far stays
            bytes(0xC0, 4, 0xC8, 0, 0, 0, 0, 0, 0, 1, 0xC9, 0, 0, 0),
            // SRX and CTS are told apart
            bytes(0xC0, 2, 0xC8, 0, 0x04, 0, 0, 0, 0, 0, 0xC9, 0, 0, 0x40, 0, 0, 0, 0),
            bytes(0x81, 0x31, 0, 4), bytes(0x80, 0x48, 0, 6), bytes(0x81, 0x40), gattError
        )
        (koin.get<IBleCommunicationHelper>() as BleCommunicationHelper).onEvent(CommandResponseEvent(frames))

        // The helper's onEvent is called directly rather than through the bus, yet its results are
        // already in events by this line.
        val full = (events[0] as EventGetDeviceConfigurationSuccess).config
        assertEquals(listOf(TagType.LFTAG_EM4102, TagType.LFTAG_HITAG1S), full.supportedTags)
        assertEquals(listOf(TagType.LFTAG_EM4102, TagType.HFTAG_MIFARE), full.enabledTags)
        assertEquals(34, full.wiegandType)
        assertEquals(2.toByte(), full.power)
        // Fields not reached before the frame ended keep their defaults: no enabled tags, Wiegand
        // 0 and power -1.
        val truncated = (events[1] as EventGetDeviceConfigurationSuccess).config
        assertEquals(listOf(TagType.LFTAG_EM4102), truncated.supportedTags)
        assertEquals(emptyList<TagType>(), truncated.enabledTags)
        assertEquals(0, truncated.wiegandType)
        assertEquals((-1).toByte(), truncated.power)
        val hf = (events[2] as EventGetDeviceConfigurationSuccess).config
        assertEquals(listOf(TagType.HFTAG_CTS), hf.supportedTags)
        assertEquals(listOf(TagType.HFTAG_SRX), hf.enabledTags)

        // The four exceptions map in order to not-logged-in, too-long, one without a user message,
        // and service-not-found.
        val messages = events.drop(3).map { (it as MobileAppException).userMessage }
        assertEquals(listOf(R.string.error_not_loggedin, R.string.error_too_long).map { phone.app.getString(it) } +
            listOf(null, phone.app.getString(R.string.error_service_not_found)), messages)
    }

    @Test
    fun aSixteenByteCommandIsPaddedWithAWholeBlockUnderTheExchangedKeys() {
        val reader = ReaderStandIn("C0:FF:EE:12:34:5B", "Gate")
        val device = ScannedDevice("Gate", -50, reader.device, Date(), 0, ReaderStandIn.USER_SERVICE.toString())
        // One command byte and fifteen characters make exactly sixteen bytes.
        val command = bytes(0x32) + "123456789012345".toByteArray()
        val helper = koin.get<EncryptionHelper>()
        val blocks = helper.getEncryptedCommand(listOf(command), device)
        // This one command comes out as three blocks of 32, 32 and 16 bytes.
        assertEquals(listOf(32, 32, 16), blocks.map { it.size })

        // The reader answers block by block and must have decoded exactly the original command.
        // The decrypted reply is the command byte followed by fifteen 0x20 bytes.
        val replies = blocks.map { reader.answer(it) }
        assertArrayEquals(command, reader.commands.single())
        assertArrayEquals(bytes(0x32) + ByteArray(15) { 0x20 }, helper.decryptResponse(replies)!!.single())
    }

    @Test
    fun passwordsAndNamesKeepToTheReadersFields() {
        val interactor = koin.get<IDeviceInteractor>()
        val device = ScannedDevice("Gate", -50, ReaderStandIn("C0:FF:EE:00:00:01", "Gate").device, Date(), 0, "")
        // After the 0x31 byte, the password is padded with zero bytes to eight bytes.
        assertArrayEquals(bytes(0x31) + "abc".toByteArray() + ByteArray(5), interactor.login(false, "abc", device))
        assertThrows(EmptyPasswordException::class.java) { interactor.changePassword("") }
        // Nine characters is one too many, and a NUL inside the password is refused on its own.
        assertThrows(PasswordTooLongException::class.java) { interactor.changePassword("123456789") }
        assertThrows(PasswordContainsZeroException::class.java) { interactor.changePassword("ab\u0000c") }
        assertThrows(EmptyNameException::class.java) { interactor.changeName("") }
        // Twenty characters are refused, while nineteen pass without an exception.
        assertThrows(NameTooLongException::class.java) { interactor.changeName("x".repeat(20)) }
        interactor.changeName("x".repeat(19))
    }
}
