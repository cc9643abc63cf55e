/*
 * Sends a list of command packets to one BLE device in order and collects the reply to each.
 * Control passes through the GATT callbacks: connection, service discovery, an optional MTU
 * request, a write, and then a read of the same characteristic. Each successful read writes the
 * next command. The shared index, responses and reconnectCount track progress. The collected list,
 * ending in a 4-byte error entry if a step fails, is posted as a CommandResponseEvent when the
 * last reply arrives or a step fails.
 */
package hu.belnenia.ats_ble.communication

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile

import de.greenrobot.event.EventBus

import hu.belnenia.ats_ble.event.CommandResponseEvent
import hu.belnenia.ats_ble.utility.ILogWriter

import java.util.UUID

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A [BluetoothGattCallback] implementációja ATS eszközökhöz
 *
 * @param[commands] A küldendő/feldolgozandó parancsok listája
 *
 */
class GattCallback(private val commands: List<ByteArray>) : BluetoothGattCallback(), KoinComponent {

    // region properties

    private var index = 0

    /**
     * Gets one entry per command reached, either the value read back or an error entry, so a
     * failure at index 2 leaves two replies plus the error.
     */
    private var responses: MutableList<ByteArray> = mutableListOf()

    private var TAG: String = GattCallback::class.java.simpleName

    private val eventBus: EventBus by inject()

    private val logwriter: ILogWriter by inject()

    // endregion

    // region methods

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt!!.discoverServices()
        } else {
            // Any other failing status, or a disconnect, skips straight to the error entry.
            if (status == 62 || status == 133) { // retry the connection a few times on these error statuses
                // Counts 0, 1 and 2 pass, so up to three reconnects are tried before the fourth
                // failure reports an error.
                if (reconnectCount <= 2) {
                    reconnectCount++
                    gatt!!.connect()
                    return
                }
            }
            // commands[index][0] needs a non-empty list and a non-empty command, or this throws
            // instead of reporting.
            responses.add(
                getError(
                    BleCommunicationHelper.ERROR_NOT_CONNECTED,
                    commands[index][0]
                )
            )
            returnResponse()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (gatt != null) {
            // Only the command at the current index is measured; later commands are written with
            // whatever MTU was agreed here.
            if (commands[index].size > 20) {
                gatt.requestMtu(512);
            } else {
                write(gatt)
            }
        } else {
            responses.add(
                getError(
                    BleCommunicationHelper.ERROR_SERVICE_NOT_FOUND,
                    commands[index][0]
                )
            )
            returnResponse()
        }
    }

    /**
     * Writes the current command, preferring the user characteristic and falling back to the admin
     * one.
     */
    fun write(gatt: BluetoothGatt) {
        val service = gatt.getService(
            ATS_SERVICE_UUID
        )
        val serviceAdmin = gatt.getService(
            ATS_SERVICE_UUID_ADMIN
        )

        var characteristic: BluetoothGattCharacteristic? =
            serviceAdmin?.getCharacteristic(
                ATS_CHARACTERISTIC_UUID_ADMIN
            )

        val characteristicUser = service?.getCharacteristic(
            ATS_CHARACTERISTIC_UUID
        )

        when {
            characteristicUser != null -> {
                characteristic = characteristicUser
                characteristic.value = commands[index]
                gatt.writeCharacteristic(characteristic)
            }
            characteristic != null -> {
                characteristic.value = commands[index]
                gatt.writeCharacteristic(characteristic)
            }
            else -> {
                responses.add(
                    getError(
                        BleCommunicationHelper.ERROR_CHARACTERISTIC_NOT_FOUND,
                        commands[index][0]
                    )
                )
                returnResponse()
            }
        }
    }


    /**
     * Writes on any successful MTU change without checking the granted size against the command
     * length.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
            write(gatt)
        } else {
            responses.add(
                getError(
                    BleCommunicationHelper.ERROR_MTU_CHANGED_FAILED,
                    commands[index][0]
                )
            )
            returnResponse()
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // The reply is fetched by reading back the characteristic just written.
        if (status == BluetoothGatt.GATT_SUCCESS && gatt != null && characteristic != null) {
            gatt.readCharacteristic(characteristic)
        } else {
            responses.add(
                getError(
                    BleCommunicationHelper.ERROR_CHARACTERISTIC_WRITE_FAILED,
                    commands[index][0]
                )
            )
            returnResponse()
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null && gatt != null) {
            responses.add(characteristic.value)
            // With three commands, reads at index 0 and 1 write commands[1] and commands[2], and
            // the read at index 2 posts the list.
            if (index < commands.size - 1) {
                // Reuses the characteristic from the read, so the whole sequence stays on
                // whichever characteristic write picked.
                characteristic.value = commands[++index]
                gatt.writeCharacteristic(characteristic)
            } else {
                returnResponse()
            }
        } else {
            responses.add(
                getError(
                    BleCommunicationHelper.ERROR_CHARACTERISTIC_READ_FAILED,
                    commands[index][0]
                )
            )
            returnResponse()
        }
    }

    /**
     * Posts the live list object; nothing here disconnects or closes the connection.
     */
    private fun returnResponse() {
        eventBus.post(CommandResponseEvent(responses))
    }

    /**
     * Builds a 4-byte error entry: 0x81, the command's first byte, then the code in big-endian
     * order, as the reader sends its own errors. For example, -1 gives 0xFF 0xFF and -6 gives
     * 0xFF 0xFA.
     */
    private fun getError(type: Short, command: Byte): ByteArray {
        return byteArrayOf(BleCommunicationHelper.CMD_FAILED_CLIENT) +
                command +
                byteArrayOf(
                    ((type.toInt() and 0xFF00) shr 8).toByte(),
                    (type.toInt() and 0xFF).toByte()
                )
    }
    // endregion

    companion object {
        // region constants
        val ATS_SERVICE_UUID: UUID = UUID.fromString("dc688acb-c1a3-4445-8141-f2f289b8876f")
        /**
         * The service and its characteristic share one UUID; the admin pair differs from the user
         * pair only in the fourth group.
         */
        val ATS_CHARACTERISTIC_UUID: UUID = UUID.fromString("dc688acb-c1a3-4445-8141-f2f289b8876f")

        val ATS_SERVICE_UUID_ADMIN: UUID = UUID.fromString("dc688acb-c1a3-4445-8041-f2f289b8876f")
        val ATS_CHARACTERISTIC_UUID_ADMIN: UUID =
            UUID.fromString("dc688acb-c1a3-4445-8041-f2f289b8876f")
        // endregion
    }

    /**
     * Never reset, so retries are counted across the whole life of this callback.
     */
    private var reconnectCount: Int = 0
}
