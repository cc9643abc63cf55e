/*
 * Scans for devices advertising the service UUIDs from GattCallback, runs batches of commands over
 * a GATT connection and turns the replies into EventBus events. startScan(function) installs a
 * ScanCallback with a UUID filter chosen by role. On API 22 and below it also keeps a one-second
 * stop/start loop on the executor until stopScan(true) ends it. sendCommands optionally encrypts a
 * batch, then on the executor takes a one-permit semaphore, registers for CommandResponseEvent,
 * arms a timeout and opens a connection whose GattCallback carries the batch. onEvent is reached
 * from the bus or from the timeout; it tears the connection down, decodes each response into an
 * error, configuration or per-request event, then posts EventCommandSendingDone and releases the
 * semaphore.
 */
package hu.belnenia.ats_ble.communication

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import de.greenrobot.event.EventBus

import hu.belnenia.ats_ble.event.CommandResponseEvent
import hu.belnenia.ats_ble.event.EventCommandSendingDone
import hu.belnenia.ats_ble.event.EventCommandSendingInProgress
import hu.belnenia.ats_ble.event.EventDeviceResponseArrived
import hu.belnenia.ats_ble.event.EventGetDeviceConfigurationSuccess
import hu.belnenia.ats_ble.model.Config
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.utility.ClientExceptionBuilder
import hu.belnenia.ats_ble.utility.EncryptionHelper
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.ats_ble.utility.LogWriter
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.utility.CvLogger

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Semaphore

import org.koin.core.KoinComponent
import org.koin.core.inject

class BleCommunicationHelper(private val context: Context) : IBleCommunicationHelper, KoinComponent {

    private val logwriter: ILogWriter by inject()
    private val eventBus: EventBus by inject()
    private val executor: ExecutorService by inject()
    private val encryptionHelper: EncryptionHelper by inject()
    private val clientExceptionBuilder: ClientExceptionBuilder by inject()
    private var bleStateReceiver: BroadcastReceiver? = null
    /**
     * Main-looper handler that holds the per-batch timeout; removeCallbacksAndMessages(null) in
     * onEvent drops everything queued on it.
     */
    private val commandTimeOutHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Milliseconds a batch waits for a response, counted from when it holds the lock and requests
     * the connection.
     */
    private var REQUEST_TIME_OUT = 8000L
    /**
     * One permit: taken on the executor in sendCommands and released in onEvent, so a second batch
     * blocks an executor thread until the first has been handled.
     */
    private var lock: Semaphore = Semaphore(1)
    /**
     * Set when a platform scan is started and cleared only by stopScan(true); stopScan(false)
     * inside the restart loop leaves it true, so scanIsRunning() stays true across restarts.
     */
    private var scanIsRunning = false
    /**
     * Assigned on the executor when the connection is requested; closed and cleared in onEvent.
     */
    var connectedGatt: BluetoothGatt? = null
    private var filter: List<ScanFilter>? = null
    private val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    /**
     * Unencrypted commands of the latest batch; onEvent pairs the n-th decoded response with the
     * first byte of the n-th entry here.
     */
    private var requests: List<ByteArray>? = null
    /**
     * Keeps restartScan rescheduling itself; only stopScan(true) clears it.
     */
    private var scanLooperRunning = false
    private val bluetoothAdapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Non-null while a scan session exists; startScan(function) returns early while it is set, so
     * a second caller's function is ignored until stopScan(true).
     */
    var scanCallback: ScanCallback? = null
    private var TAG = this::class.java.simpleName
    /**
     * Set for each batch by sendCommands; onEvent decrypts replies only when it is true.
     */
    var isNeedToDecrypt: Boolean = false
    var commandSendingInProgress: Boolean = false
    override fun startScan(function: ((ScannedDevice) -> Unit)) {
        if (scanCallback != null) {
            return
        }
        // The platform reports a result when any filter in the list matches, so admins see devices
        // advertising either UUID.
        filter = if (Globals.ROLE == Role.ADMIN) { //be fogadja az adminokat is
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(GattCallback.ATS_SERVICE_UUID)).build()
                , ScanFilter.Builder().setServiceUuid(ParcelUuid(GattCallback.ATS_SERVICE_UUID_ADMIN)).build()
                )
            }
        else {
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(GattCallback.ATS_SERVICE_UUID)).build())
        }

        scanCallback = ScanCallback(function)
        startScan()
        // On API 22 and below the scan is stopped and restarted about once a second through
        // restartScan; newer versions keep the single scan started above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            scanLooperRunning = true
            executor.execute {
                restartScan()
            }
        }
    }

    /**
     * When there is no adapter or no LE scanner nothing is started, yet scanIsRunning is still set
     * to true.
     */
    @SuppressLint("MissingPermission")
    private fun startScan() {
        scanIsRunning = true
        if (bluetoothAdapter != null) {
            logwriter.addToLog(TAG, LogWriter.START_SCAN)
            bluetoothAdapter.bluetoothLeScanner?.startScan(filter, scanSettings, scanCallback)
        }
    }

    /**
     * Each cycle sleeps one second on an executor thread and then queues the next cycle, instead
     * of looping in place; the first check after scanLooperRunning is cleared ends the chain.
     */
    private fun restartScan() {
        Thread.sleep(1_000)
        if (scanLooperRunning) {
            stopScan(false)
            startScan()
            executor.execute {
                restartScan()
            }
        }
    }

    /**
     * Blocks the calling thread for 25 × 60 × 1000 = 1,500,000 ms, which is 25 minutes.
     */
    private fun longTimeRestartScan(){
         Thread.sleep(25*60*1000)
    }

    /**
     * With false, only the platform scan stops and the session state is kept, which is how
     * restartScan cycles. With true, the session ends and a later startScan(function) may begin a
     * new one.
     */
    override fun stopScan(needStopAlwaysScan: Boolean) {
        if (scanCallback != null) {
            if (bluetoothAdapter != null && bluetoothAdapter.bluetoothLeScanner != null) {
                logwriter.addToLog(TAG, LogWriter.STOP_SCAN)
                bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
            }
        }
        if (needStopAlwaysScan) {
            scanIsRunning = false
            scanLooperRunning = false
            scanCallback = null
        }
    }

    override fun scanIsRunning(): Boolean {
        return scanIsRunning
    }

    /**
     * Only one command batch runs at a time: the semaphore is taken on the executor and released
     * in onEvent. If it is already held, the batch waits on the executor until the one in flight
     * is done, and its own timeout starts only once it holds the lock.
     */
    override fun sendCommands(device: ScannedDevice, commands: List<ByteArray>, isNeedToEncrypt: Boolean) {
        log(commands, "request raw")
        // Stored unencrypted so that onEvent can read each request's command code.
        requests = commands
        var sendableCommand : List<ByteArray>
        if (isNeedToEncrypt){
            // Encrypted for this specific device; the flag tells onEvent to decrypt the reply.
            isNeedToDecrypt = true
             sendableCommand = encryptionHelper.getEncryptedCommand(commands, device)
        } else {
            isNeedToDecrypt = false
             sendableCommand = commands
        }
        // Posted at once on the caller's thread, even if the batch then has to wait for the lock.
        eventBus.post(EventCommandSendingInProgress(device.showableName))
        executor.execute {
            lock.acquire()
            // onEvent unregisters first thing, so CommandResponseEvents reach this object only
            // while a batch holds the lock.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
            log(sendableCommand, "request encrypted")
            CvLogger.log(sendableCommand.size.toString(), "commandSize")

            // After 8000 ms with no response, onEvent runs on the executor with null responses
            // and reports CMD_DEVICE_NOT_RESPONDING; onEvent cancels this callback when a real
            // response arrives first.
            commandTimeOutHandler.postDelayed({ executor.execute { onEvent(CommandResponseEvent(null)) } }, REQUEST_TIME_OUT)
            // Passing TRANSPORT_LE forces an LE link. That overload exists only from API 23, so
            // older versions use the default transport; autoConnect false requests a direct
            // connection.
            connectedGatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device.device.connectGatt(context, false, GattCallback(sendableCommand), BluetoothDevice.TRANSPORT_LE)
            } else {
                device.device.connectGatt(context, false, GattCallback(sendableCommand))
            }
        }
    }

    /**
     * Handles both a real response and the timeout's null response. The pending timeout is
     * cancelled first, so once a real response arrives the timeout cannot post a second, null
     * event.
     */
    fun onEvent(response: CommandResponseEvent) {
        commandTimeOutHandler.removeCallbacksAndMessages(null)

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
        // The connection is closed and forgotten before results are posted, so the next batch
        // opens a fresh one.
        connectedGatt?.disconnect()
        connectedGatt?.close()
        connectedGatt = null
        Thread.sleep(1_000)
        // A null list comes from the timeout callback; an empty but non-null list is reported as
        // CMD_UNKNOWN below.
        if (response.responses == null) {
            eventBus.post(clientExceptionBuilder.build(ClientExceptionBuilder.CMD_DEVICE_NOT_RESPONDING))
        } else {
            log(response.responses, "response encrypted")
            if (response.responses.isEmpty()) {
                eventBus.post(clientExceptionBuilder.build(ClientExceptionBuilder.CMD_UNKNOWN))
            } else {
                val decrypted: List<ByteArray>?
                decrypted = if (isNeedToDecrypt && response.responses.size >= 3) {
                    encryptionHelper.decryptResponse(response.responses)
                } else {
                    response.responses
                }
                // On this path the lock is released but EventCommandSendingDone is not posted.
                if (decrypted == null) {
                    lock.release()
                    eventBus.post(clientExceptionBuilder.build(ClientExceptionBuilder.CMD_ENCRYPT))
                    return
                }
                log(decrypted, "response decrypted")
                decrypted.forEach { command ->
                    if (command.isEmpty()) {
                        return@forEach
                    }
                    val commandCode = command[0]
                    // Byte 0 selects the handling: 0x80 or 0x81 is a failure, 0xC0 is a
                    // configuration dump, anything else is an acknowledgement of the matching
                    // request.
                    if (commandCode == CMD_FAILED_CLIENT || commandCode == CMD_FAILED_SERVER) {
                        val exception = getError(command)
                        exception.technicalMessage = getCommand(command).toString()
                        eventBus.post(exception)
                    } else if (commandCode == RESPONSE_CONFIG) {
                        val config = getConfig(command)
                        eventBus.post(EventGetDeviceConfigurationSuccess(config))
                    } else {
                        // indexOf compares arrays by reference, so it finds this element's own
                        // position. For example, the third response yields requests[2][0]. A
                        // missing or empty request gives null and no event.
                        val requestCode = requests?.getOrNull(decrypted.indexOf(command))?.getOrNull(0)
                        if (requestCode != null) {
                            eventBus.post(EventDeviceResponseArrived(requestCode))
                        }
                    }
                }
            }
        }

        eventBus.post(EventCommandSendingDone())
        lock.release()

    }
    /**
     * Each byte is widened as unsigned and padded to two lowercase hex digits, so [0x0A, -1]
     * becomes "0aff".
     */
    fun ByteArray.toHexString(): String{
        return this.map { it.toUByte().toString(16).padStart(2, '0') }.joinToString( separator = "" )
    }
    private fun log(commands: List<ByteArray>, type: String) {
        var logText = ""
        commands.forEach {
            logText = ""
            logText += it.toHexString()  + "\n"
        }
    }


    /**
     * Bytes 2 and 3 hold the error code in big-endian order, which is ByteBuffer's default. For
     * example, 0xFF 0xFE reads as -2 and maps to SERVICE_NOT_FOUND. Replies shorter than four
     * bytes and unmapped codes give a plain MobileAppException.
     */
    private fun getError(command: ByteArray): MobileAppException {
        if (command.size < 2 + Short.SIZE_BYTES) {
            return MobileAppException()
        }
        val errorCode = ByteBuffer.allocate(Short.SIZE_BYTES)
        errorCode.put(command.copyOfRange(2, 2 + Short.SIZE_BYTES))
        errorCode.position(0)


        return when (errorCode.short) {
            ERROR_BAD_PARAM -> clientExceptionBuilder.build(ClientExceptionBuilder.BAD_PARAM)
            ERROR_CMD_LENGTH -> clientExceptionBuilder.build(ClientExceptionBuilder.CMD_LENGTH)
            ERROR_CMD_UNKNOWN -> clientExceptionBuilder.build(ClientExceptionBuilder.CMD_UNKNOWN)
            ERROR_NOT_ENCRYPTED -> clientExceptionBuilder.build(ClientExceptionBuilder.NOT_ENCRYPTED)
            ERROR_NOT_LOGGEDIN -> clientExceptionBuilder.build(ClientExceptionBuilder.NOT_LOGGEDIN)
            ERROR_CHARACTERISTIC_NOT_FOUND -> clientExceptionBuilder.build(ClientExceptionBuilder.CHARACTERISTIC_NOT_FOUND)
            ERROR_CHARACTERISTIC_READ_FAILED -> clientExceptionBuilder.build(ClientExceptionBuilder.CHARACTERISTIC_READ_FAILED)
            ERROR_CHARACTERISTIC_WRITE_FAILED -> clientExceptionBuilder.build(ClientExceptionBuilder.CHARACTERISTIC_WRITE_FAILED)
            ERROR_MTU_CHANGED_FAILED -> clientExceptionBuilder.build(ClientExceptionBuilder.MTU_CHANGED_FAILED)
            ERROR_NOT_CONNECTED -> clientExceptionBuilder.build(ClientExceptionBuilder.NOT_CONNECTED)
            ERROR_SERVICE_NOT_FOUND -> clientExceptionBuilder.build(ClientExceptionBuilder.SERVICE_NOT_FOUND)
            ERROR_TOO_LONG -> clientExceptionBuilder.build(ClientExceptionBuilder.TOO_LONG)
            ERROR_TOO_SHORT -> clientExceptionBuilder.build(ClientExceptionBuilder.TOO_SHORT)
            else -> MobileAppException()
        }

    }

    /**
     * Byte 1 of a failure reply names the command it refers to: [0x81, 0x31, …] gives 0x31, which
     * is CMD_LOGIN. A one-byte reply gives CMD_UNKNOWN.
     */
    private fun getCommand(command: ByteArray):Byte{
        return if (command.size > 1) command[1] else CMD_UNKNOWN
    }

    /**
     * Byte 1 is the option count; options are parsed in order, and a truncated option stops
     * parsing but keeps what was already read.
     */
    private fun getConfig(command: ByteArray): Config {
        val supportedTypes : MutableList<TagType> = arrayListOf()
        val enabledTypes  : MutableList<TagType> = arrayListOf()
        var power = -1;
        var wiegandType = 0.toByte()
        // options follow each other from index 2: code byte, one skipped byte, then the value
        var opt_code = 2
        // The count is read as a signed byte, so a value of 0x80 or above makes the range empty
        // and nothing is parsed.
        val optionCount = if (command.size > 1) command[1].toInt() else 0
        options@ for (i in 1..optionCount) {
            if (opt_code >= command.size) {
                break@options
            }
            when(command[opt_code]) {
                CONFIG_SUPPORTED_TAG -> {
                    // A mask option spans 8 bytes: code, skipped byte and a 6-byte mask. An option
                    // at index 2 reads its mask from bytes 4–9, and the next option starts at 10.
                    if (opt_code + 2 + (Long.SIZE_BYTES-2) > command.size) {
                        break@options
                    }
                    val maskBuffer = ByteBuffer.allocate(Long.SIZE_BYTES)
                    // Two leading zero bytes widen the 6-byte mask to a big-endian long, so the
                    // mask bytes land in the low 48 bits.
                    maskBuffer.put(byteArrayOf(0, 0) +
                            command.copyOfRange(opt_code + 2,
                                    opt_code + 2 + (Long.SIZE_BYTES-2)))
                    opt_code += 2 + (Long.SIZE_BYTES-2)
                    maskBuffer.position(0)
                    val typesMask = maskBuffer.long
                    TagType.values().forEach {
                        // A TagType is included when any bit of its flag is set in the mask;
                        // several types may share bits.
                        if ((it.flag and typesMask) != 0L) {
                            supportedTypes.add(it)
                        }
                    }
                }
                CONFIG_ENABLED_TAG -> {
                    if (opt_code + 2 + (Long.SIZE_BYTES-2) > command.size) {
                        break@options
                    }
                    val maskBuffer = ByteBuffer.allocate(Long.SIZE_BYTES)
                    maskBuffer.put(byteArrayOf(0, 0) +
                            command.copyOfRange(opt_code + 2,
                                    opt_code + 2 + (Long.SIZE_BYTES-2)))
                    opt_code += 2 + (Long.SIZE_BYTES-2)
                    maskBuffer.position(0)
                    val typesMask = maskBuffer.long
                    TagType.values().forEach {
                        if ((it.flag and typesMask) != 0L) {
                            enabledTypes.add(it)
                        }
                    }
                }
                CONFIG_POWER -> {
                    // Power and Wiegand options take 3 bytes: code, skipped byte and a single
                    // value byte at opt_code + 2.
                    if (opt_code + 2 >= command.size) {
                        break@options
                    }
                    opt_code += 2
                    // Read as signed, so 0xF6 gives -10.
                    power = command[opt_code].toInt()
                    opt_code++
                }
                CONFIG_WIEGAND_TYPE -> {
                    if (opt_code + 2 >= command.size) {
                        break@options
                    }
                    opt_code += 2
                    wiegandType = command[opt_code]
                    opt_code++
                }
            }
        }
        // Options that are absent leave the defaults: empty type lists, power -1 and Wiegand type
        // 0.
        return Config(supportedTypes, enabledTypes,
                getWiegandInIntType(wiegandType), power.toByte())
    }

    /**
     * Masks off the sign extension, so the byte 0xCA (-54) becomes 202.
     */
    private fun getWiegandInIntType(wiegand : Byte): Int {
        return wiegand.toInt().and(0xff)
    }

    companion object {
        /**
         * Single-byte codes compared against byte 0 of a response, or passed as a command's first
         * byte; the 0x80–0xCB values need toByte() because they exceed Byte's signed range.
         */
        const val CMD_UNKNOWN: Byte = 0x00
        const val RESPONSE_KEY: Byte = 0xB0.toByte()
        const val RESPONSE_CONFIG: Byte = 0xC0.toByte()
        const val CMD_CONNECT: Byte      = 0x30
        const val CMD_LOGIN: Byte        = 0x31
        const val CMD_IDENTIFY : Byte    = 0x32
        const val CMD_SEARCH: Byte       = 0x33
        const val CMD_FACTORY_RESET: Byte = 0x34
        const val CMD_SET_PASSWORD : Byte = 0x35
        const val CMD_SET_NAME: Byte      = 0x48
        const val CMD_SET_TAG_TYPE : Byte  = 0x49
        const val CMD_SET_WIEGAND_TYPE : Byte = 0x4A
        const val CMD_SET_POWER: Byte = 0x4B
        const val CMD_READ_CONFIG: Byte   = 0x40
        const val CONFIG_SUPPORTED_TAG : Byte = 0xC8.toByte()
        const val CONFIG_ENABLED_TAG : Byte = 0xC9.toByte()
        const val CONFIG_WIEGAND_TYPE: Byte = 0xCA.toByte()
        const val CONFIG_POWER: Byte = 0xCB.toByte()
        const val CMD_FAILED_CLIENT: Byte = 0x81.toByte()
        const val CMD_FAILED_SERVER: Byte = 0x80.toByte()

        /**
         * Read from bytes 2–3 of a failure reply by getError; each code is mapped to the
         * ClientExceptionBuilder constant of the same name.
         */
        const val ERROR_NOT_CONNECTED: Short        = -0x0001
        const val ERROR_SERVICE_NOT_FOUND: Short    = -0x0002
        const val ERROR_CHARACTERISTIC_NOT_FOUND: Short    = -0x0003
        const val ERROR_CHARACTERISTIC_WRITE_FAILED: Short = -0x0004
        const val ERROR_CHARACTERISTIC_READ_FAILED: Short = -0x0005
        const val ERROR_MTU_CHANGED_FAILED: Short = -0x0006
        const val ERROR_CMD_UNKNOWN: Short   = 0x0001
        const val ERROR_CMD_LENGTH: Short   = 0x0002
        const val ERROR_NOT_ENCRYPTED: Short= 0x0003
        const val ERROR_NOT_LOGGEDIN: Short = 0x0004
        const val ERROR_BAD_PARAM: Short    = 0x0005
        const val ERROR_TOO_LONG:Short      = 0x0006
        const val ERROR_TOO_SHORT: Short    = 0x0007
        val CMD_END = "End".toByteArray(Charsets.UTF_8)
    }
}
