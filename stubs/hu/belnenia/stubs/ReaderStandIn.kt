// Stand-in for the access-control card reader, a Bluetooth LE device this machine lacks. Through
// Robolectric's Bluetooth shadows it advertises (scan results for the scans whose filters it
// matches: name, RSSI, TX power, service UUID) and answers GATT: connect, discover its service,
// MTU, and for each written block a reply read back from the same characteristic, computed from
// the block. Its state (name, password, Wiegand type, tags, power, RSSI) lives here, so a change
// the app saves is what the next config read returns.
package hu.belnenia.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class ReaderStandIn(
    val address: String,
    var name: String,
    val serviceUuid: UUID = USER_SERVICE,
    var rssi: Int = -60,
    private val txPower: Int = -59,
    private val supportedTags: Long = 0x10000000003L,
    private val defaultPassword: String = "12345678"
) {
    var password = defaultPassword
    var wiegandType = 26
    var enabledTags = supportedTags
    var power: Byte = 1
    val defaultName = name

    /** Out of range it sends no advertisement; not answering it takes no GATT connection. */
    var inRange = true
    var answering = true

    /** Every command block the reader acted on, in order, as the phone sent it (padding stripped). */
    val commands = mutableListOf<ByteArray>()

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setGattConnectionInterceptor { gatt -> if (answering) connect(gatt) }
    }

    // One GATT exchange: derived key, the phone's key, this reader's key, login state
    private var derivedKey = ByteArray(16)
    private var phoneKey: ByteArray? = null
    private val readerKey = ByteArray(16)
    private var loggedIn = false

    fun advertisement(): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf(2, 0x0A, txPower.toByte()) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        // This record carries flags, the 128-bit service UUID, TX power and the whole name
        // together, 26 bytes plus the name. A legacy BLE advertisement holds at most 31 bytes, so
        // a name over 5 bytes would not fit in one packet as it does here.
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val characteristic = BluetoothGattCharacteristic(
            serviceUuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        shadow.addDiscoverableService(
            BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) }
        )
        val app = shadow.gattCallback
        phoneKey = null
        loggedIn = false
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                c.value = answer(c.value)
                app.onCharacteristicWrite(gatt, c, status)
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(gatt, c, value, status)
        })
        // The link comes up a moment later on the Bluetooth stack's own thread, as on a phone
        Thread {
            Thread.sleep(50)
            gatt.connect()
        }.start()
    }

    /** The reply to one written block. */
    fun answer(block: ByteArray): ByteArray {
        val key = phoneKey
        if (key == null) {
            derivedKey = deriveKey()
            val opening = aes(Cipher.DECRYPT_MODE, derivedKey, block)
            phoneKey = opening.copyOfRange(1, 17)
            SecureRandom().nextBytes(readerKey)
            return aes(Cipher.ENCRYPT_MODE, derivedKey, pad(byteArrayOf(0xB0.toByte()) + readerKey))
        }
        // Each command is taken at its own length; only the identify digits and "End" vary, and
        // neither ends in the 0x20 padding
        val plain = aes(Cipher.DECRYPT_MODE, key, block)
        val command = LENGTHS[plain[0]]?.let { plain.copyOf(it) } ?: plain.dropLastWhile { it == PAD }.toByteArray()
        if (command.contentEquals("End".toByteArray())) return aes(Cipher.ENCRYPT_MODE, readerKey, pad(command))
        commands.add(command)
        val reply = act(command)
        if (echo) println("   [reader $name] got ${hex(command)}, answers ${hex(reply)}")
        return aes(Cipher.ENCRYPT_MODE, readerKey, pad(reply))
    }

    private fun act(command: ByteArray): ByteArray {
        val code = command[0]
        val args = command.copyOfRange(1, command.size)
        if (code in NEEDS_LOGIN && !loggedIn) return error(code, ERROR_NOT_LOGGEDIN)
        when (code) {
            LOGIN -> {
                loggedIn = args.contentEquals(field(password, 8))
                if (!loggedIn) return error(code, ERROR_NOT_LOGGEDIN)
            }
            IDENTIFY, SEARCH -> {}
            FACTORY_RESET -> {
                name = defaultName
                password = defaultPassword
                wiegandType = 26
                enabledTags = supportedTags
                power = 1
                shadowOf(device).setName(name)
            }
            SET_PASSWORD -> password = text(args)
            SET_NAME -> {
                name = text(args)
                shadowOf(device).setName(name)
            }
            SET_TAGS -> enabledTags = ByteBuffer.wrap(ByteArray(2) + args.copyOf(6)).long
            SET_WIEGAND -> wiegandType = args[0].toInt() and 0xFF
            SET_POWER -> power = args[0]
            READ_CONFIG -> return byteArrayOf(0xC0.toByte(), 4) +
                byteArrayOf(0xC8.toByte(), 0) + mask(supportedTags) +
                byteArrayOf(0xC9.toByte(), 0) + mask(enabledTags) +
                byteArrayOf(0xCA.toByte(), 0, wiegandType.toByte(), 0xCB.toByte(), 0, power)
            else -> return error(code, ERROR_CMD_UNKNOWN)
        }
        return byteArrayOf(code)
    }

    private fun deriveKey(): ByteArray {
        val uuid = ByteBuffer.allocate(16).putLong(serviceUuid.mostSignificantBits).putLong(serviceUuid.leastSignificantBits).array()
        val mac = address.split(":").takeLast(4).map { it.toInt(16).toByte() }
        val start = mac[3].toInt() and 0x0F
        return ByteArray(16).also { key ->
            for (j in 0 until 16) {
                val i = (start + j) % 16
                key[i] = (uuid[i].toInt() xor mac[j % 4].toInt()).toByte()
            }
        }
    }

    companion object {
        val USER_SERVICE: UUID = UUID.fromString("dc688acb-c1a3-4445-8141-f2f289b8876f")
        val ADMIN_SERVICE: UUID = UUID.fromString("dc688acb-c1a3-4445-8041-f2f289b8876f")
        const val LOGIN: Byte = 0x31
        const val IDENTIFY: Byte = 0x32
        const val SEARCH: Byte = 0x33
        const val FACTORY_RESET: Byte = 0x34
        const val SET_PASSWORD: Byte = 0x35
        const val READ_CONFIG: Byte = 0x40
        const val SET_NAME: Byte = 0x48
        const val SET_TAGS: Byte = 0x49
        const val SET_WIEGAND: Byte = 0x4A
        const val SET_POWER: Byte = 0x4B
        private val LENGTHS = mapOf(LOGIN to 9, SEARCH to 1, FACTORY_RESET to 1, SET_PASSWORD to 9, READ_CONFIG to 1,
            SET_NAME to 20, SET_TAGS to 7, SET_WIEGAND to 2, SET_POWER to 2)
        private val NEEDS_LOGIN = setOf(FACTORY_RESET, SET_PASSWORD, READ_CONFIG, SET_NAME, SET_TAGS, SET_WIEGAND, SET_POWER)
        private const val ERROR_CMD_UNKNOWN: Short = 0x0001
        private const val ERROR_NOT_LOGGEDIN: Short = 0x0004
        private const val PAD: Byte = 0x20

        /** Prints each command the readers act on, with the reply (the start shows them). */
        var echo = false

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** The readers on air; [advertise] sends their scan results every 200 ms while any is listed. */
        val onAir = mutableListOf<ReaderStandIn>()
        private var handler: Handler? = null
        private val tick = object : Runnable {
            override fun run() {
                advertiseOnce()
                if (onAir.isNotEmpty()) handler?.postDelayed(this, 200)
            }
        }

        fun advertise(vararg readers: ReaderStandIn) {
            onAir.addAll(readers)
            handler?.removeCallbacks(tick)
            handler = Handler(Looper.getMainLooper()).apply { post(tick) }
        }

        fun reset() {
            onAir.clear()
            handler?.removeCallbacks(tick)
            handler = null
        }

        /** Each in-range reader's result goes to every active scan whose filters it matches. */
        private fun advertiseOnce() {
            val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            for (scan in scanner.activeScans.toList()) {
                val callback: ScanCallback = scan.scanCallback() ?: continue
                for (reader in onAir.filter { it.inRange }) {
                    val result = reader.advertisement()
                    if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
            }
        }

        private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
            Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES")) }.doFinal(data)

        private fun pad(data: ByteArray) = data + ByteArray(16 - data.size % 16) { PAD }

        private fun field(text: String, size: Int) = text.toByteArray().copyOf(size)

        private fun text(args: ByteArray) = String(args.takeWhile { it != 0.toByte() }.toByteArray())

        private fun mask(tags: Long) = ByteBuffer.allocate(8).putLong(tags).array().copyOfRange(2, 8)

        private fun error(code: Byte, error: Short) =
            byteArrayOf(0x81.toByte(), code) + ByteBuffer.allocate(2).putShort(error).array()
    }
}
