/*
 * Checks the reader list: which advertised readers show and in what order, favourites kept in
 * preferences, readers that fade or go away, and raw scan results. It also covers the admin scan
 * and the Bluetooth, permission and location checks at launch. Rows are read as on-screen texts
 * filtered to the known reader names.
 */
package hu.belnenia.ats_ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.communication.IBleCommunicationHelper
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListActivity
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.stubs.Phone
import hu.belnenia.stubs.ReaderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import hu.belnenia.ats_ble.interactor.IDeviceInteractor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Jobs 2, 3 and 7: the reader list, favourites and reader filtering. */
@RunWith(RobolectricTestRunner::class)
class ReaderListTest {

    private lateinit var phone: Phone

    @After
    fun tearDown() = phone.close()

    /**
     * Keeps only the reader names, in the order they appear on screen.
     */
    private fun readers(phone: Phone) = phone.screen().filter { it in listOf("Gate", "Door", "Far") }

    @Test
    fun nearReadersAreListedFavouritesFirstThenBySignal() {
        val door = ReaderStandIn("C0:FF:EE:00:00:02", "Door", rssi = -62)
        ReaderStandIn.advertise(ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -55), door,
            ReaderStandIn("C0:FF:EE:00:00:03", "Far", rssi = -75))
        phone = Phone().launch().settle(5000)
        // Far at -75 is not listed, and Gate at -55 comes before Door at -62.
        assertEquals(listOf("Gate", "Door"), readers(phone))
        // A user launch starts one foreground service.
        assertEquals(1, phone.services.size)

        // The third button on Door's row makes it a favourite. Door moves first, and its address
        // is stored under FAVOURITE_DEVICES.
        phone.tapId("viThirdButtonExtendedExtendedUser", "Door")
        assertEquals(listOf("Door", "Gate"), readers(phone))
        val prefs = GlobalContext.get().koin.get<IPreferences>()
        assertEquals(listOf(door.address), prefs.getJSONList("FAVOURITE_DEVICES", String::class.java))

        // The stored favourite keeps its place while the signals change
        door.rssi = -64
        phone.settle(2000)
        assertEquals(listOf("Door", "Gate"), readers(phone))

        // Tapping again removes the favourite, so the order goes back to signal strength and the
        // stored list is empty.
        phone.tapId("viThirdButtonExtendedExtendedUser", "Door")
        assertEquals(listOf("Gate", "Door"), readers(phone))
        assertEquals(emptyList<String>(), prefs.getJSONList("FAVOURITE_DEVICES", String::class.java))
    }

    @Test
    fun readersDropOutUnderTheInvisibleThresholdOrWhenGone() {
        val gate = ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -55)
        ReaderStandIn.advertise(gate)
        phone = Phone().launch().settle(5000)
        assertEquals(listOf("Gate"), readers(phone))

        // At -80 the only reader drops out and the empty-list message shows. At -50 it comes back.
        gate.rssi = -80
        phone.settle(2000)
        assertTrue(phone.screen().contains(phone.top.getString(R.string.no_nearby_readers)))

        gate.rssi = -50
        phone.settle(2000)
        assertEquals(listOf("Gate"), readers(phone))
        // A reader that stops advertising leaves the list too.
        gate.inRange = false
        phone.settle(2000)
        assertEquals(emptyList<String>(), readers(phone))
    }

    @Test
    fun aReaderWithoutANameIsListedAndAResultWithoutAServiceIsSkipped() {
        phone = Phone().launch().settle(2500)
        val scan = (GlobalContext.get().koin.get<IBleCommunicationHelper>() as BleCommunicationHelper).scanCallback!!
        // The 128-bit service UUID is written little-endian, low half first, as advertising data
        // carries it.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(ReaderStandIn.USER_SERVICE.leastSignificantBits)
            .putLong(ReaderStandIn.USER_SERVICE.mostSignificantBits).array()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // Twenty rounds 100 ms apart give each address two seconds of samples at -50.
        repeat(20) {
            // Length 17 with type 0x07 is a complete list of 128-bit UUIDs. Length 5 with type
            // 0x09 is a complete local name of four bytes.
            scan.onScanResult(1, ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:04"), ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid), -50, 0))
            scan.onScanResult(1, ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:05"), ScanRecord.parseFromBytes(byteArrayOf(5, 0x09) + "Bare".toByteArray()), -50, 0))
            phone.settle(100)
        }
        // Only the result that carries the service is kept, even though it has no name.
        assertEquals(listOf("C0:FF:EE:00:00:04"), GlobalContext.get().koin.get<IDeviceInteractor>().getFilteredDevices().map { it.device.address })
    }

    @Test
    fun adminScansDirectlyWithoutTheService() {
        ReaderStandIn.advertise(ReaderStandIn("C0:FF:EE:00:00:09", "Admin", ReaderStandIn.ADMIN_SERVICE, rssi = -50))
        phone = Phone(Role.ADMIN).launch().settle(5000)
        // An admin lists a reader advertising the admin service without starting a service.
        assertTrue(phone.screen().contains("Admin"))
        assertEquals(0, phone.services.size)
    }

    @Test
    fun bluetoothMissingOrOffIsReported() {
        phone = Phone()
        // Without Bluetooth hardware the error is shown, and Exit is tapped before the next
        // launch.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        phone.launch().settle(2100)
        assertTrue(phone.screen().contains(phone.top.getString(R.string.device_bluetooth_error)))
        phone.tap(phone.top.getString(R.string.exit))

        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        // Hardware that is present but switched off gives the need-Bluetooth message and starts no
        // service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        phone.launch().settle(2100)
        assertTrue(phone.screen().contains(phone.top.getString(R.string.need_bluetooth)))
        assertEquals(0, phone.services.size)
    }

    @Test
    fun refusedPermissionIsAskedAgainOrExitsAndGpsOffIsReported() {
        phone = Phone()
        shadowOf(phone.app).denyPermissions("android.permission.ACCESS_FINE_LOCATION")
        val locationManager = phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(false)
        phone.launch().settle(2100)
        // Location being off is reported first, and Turn on then asks for fine location.
        assertTrue(phone.screen().contains(phone.top.getString(R.string.need_gps_hardware)))
        phone.tap(phone.top.getString(R.string.turn_on))

        val request = shadowOf(phone.top).lastRequestedPermission
        assertEquals(listOf("android.permission.ACCESS_FINE_LOCATION"), request.requestedPermissions.toList())
        // an interrupted request answers with empty arrays
        phone.top.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        // Only this real denial leads to the need-position message, and no service is started.
        phone.answerPermission(false)
        assertTrue(phone.screen().contains(phone.top.getString(R.string.need_position)))
        assertEquals(0, phone.services.size)
        // Again asks once more. Granting starts the service and keeps the list open in user role.
        phone.tap(phone.top.getString(R.string.again))
        phone.answerPermission(true)
        assertEquals(1, phone.services.size)
        assertFalse(phone.top.isFinishing)
        assertTrue(phone.top is ReaderListActivity && Globals.ROLE == Role.USER)
    }
}
