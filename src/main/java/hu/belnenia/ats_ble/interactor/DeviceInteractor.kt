/*
 * Runs the phone side of a BLE reader workflow: scanning, tracking each reader's signal strength,
 * calibrating a signal threshold, automatically or by tap gesture identifying to a nearby reader,
 * and building command batches for it. Scan results enter through start() into deviceArrived,
 * which merges them into allScannedDeviceList. A one-second timer hands that list to
 * ScannerDeviceParameterCalculator on the executor, and its EventFilteredDevicesCalculated result
 * replaces filteredDevices, which the gesture paths read. Setter methods only queue bytes in
 * commandList; sendCommandListToDevice later sends them behind a login command, while
 * configuration, reset, search and identify send at once. EventBus handlers, active only after
 * start() registers this object, track command sending and arm or cancel the scan stop timer.
 */
package hu.belnenia.ats_ble.interactor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import de.greenrobot.event.EventBus
import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.communication.IBleCommunicationHelper
import hu.belnenia.ats_ble.event.BluetoothStatusChangedEvent
import hu.belnenia.ats_ble.event.CalibrateEnded
import hu.belnenia.ats_ble.event.EventCommandSendingDone
import hu.belnenia.ats_ble.event.EventCommandSendingInProgress
import hu.belnenia.ats_ble.event.EventDeviceScanEnded
import hu.belnenia.ats_ble.event.EventFilteredDevicesCalculated
import hu.belnenia.ats_ble.event.EventOnFootArrived
import hu.belnenia.ats_ble.event.EventTroubleTap
import hu.belnenia.ats_ble.exception.DeviceNotRespondingException
import hu.belnenia.ats_ble.model.CalibrationData
import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.model.Config
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.utility.AccelerometerCallback
import hu.belnenia.ats_ble.utility.ClientExceptionBuilder
import hu.belnenia.ats_ble.utility.EncryptionHelper
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.ats_ble.utility.LogWriter
import hu.belnenia.ats_ble.utility.ScannerDeviceParameterCalculator
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Collections
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ExecutorService
import org.koin.core.KoinComponent
import org.koin.core.inject

class DeviceInteractor : KoinComponent, IDeviceInteractor {
    private val logwriter: ILogWriter by inject()
    private val context: Context by inject()
    private val eventBus: EventBus by inject()
    private val preferences: IPreferences by inject()
    private val settingInteractor: ISettingsInteractor by inject()
    private val bleCommunication: IBleCommunicationHelper by inject()
    private val accCallback: AccelerometerCallback by inject()
    private val encryptionHelper: EncryptionHelper by inject()
    private val clientExceptionBuilder: ClientExceptionBuilder by inject()
    private val calibrationSettingsInteractor: ICalibrationSettingsInteractor by inject()
    private val executor: ExecutorService by inject()

    val TAG = DeviceInteractor::class.java.simpleName
    /**
     * Read from settings on every send, so a changed encryption setting applies to the next
     * command batch.
     */
    private val isNeedToEncrypt: Boolean
        get() {
            return settingInteractor.isEncryption()
        }

    /**
     * Keeps at most one calculator task running; it is set when a task is launched and cleared by
     * EventFilteredDevicesCalculated.
     */
    private var calculateDeviceScanParameterInProgress: Boolean = false

    override var isCalibrationFlowStarted = false
    override var selectedDevice: ScannedDevice? = null
    override var selectedDeviceConfig: Config? = null
    var calibrationData: CalibrationData? = null
    /**
     * Applies the threshold to the live accelerometer callback and persists it, so the init block
     * restores it on the next construction.
     */
    override fun saveTapTapValue(value: Int) {
        accCallback.peakThreshold = value.toDouble()
        settingInteractor.saveTabTapTrashhold(value)
    }


    /**
     * Sending does not clear the queue, so without this call the same queued commands go out again
     * with the next batch.
     */
    override fun resetCommandList() {
        commandList.clear()
    }

    /**
     * Works on a snapshot so the queue can change during sending; login always goes first. A
     * MobileAppException from login or sending is posted to the event bus instead of being thrown
     * to the caller.
     */
    override fun sendCommandListToDevice(device: ScannedDevice) {
        val commandListCopy = commandList.toMutableList()
        try {
            val loginCommand = login(device = device)
            val finalList = mutableListOf<ByteArray>()
            finalList.add(loginCommand)
            finalList.addAll(commandListCopy)
            bleCommunication.sendCommands(device, finalList, isNeedToEncrypt)
        } catch (e: MobileAppException) {
            eventBus.post(e)
        }
    }

    /**
     * Returns the current list object, which EventFilteredDevicesCalculated can replace with a new
     * instance at any time.
     */
    override fun getFilteredDevices(): LinkedList<ScannedDevice> {
        return filteredDevices
    }


    /**
     * Result of the last calculator run that reported a change; the gesture handlers and the
     * sensor unregister check read it.
     */
    private var filteredDevices: LinkedList<ScannedDevice> = LinkedList()

    /**
     * Created on first use, so it binds to the looper of the thread that first starts or stops the
     * scan timer.
     */
    private val scanTimeOutHandler: Handler by lazy {
        Handler()
    }
    /**
     * Bound to the looper of the constructing thread; it carries only the delayed cancelRunnable.
     */
    private val scannerNoMovingHandler: Handler = Handler()

    /**
     * Set by deviceArrived when a known device reports a different showable name, and then
     * triggers the name-changed event.
     */
    private var changed: Boolean = false

    private var counter = 0L


    /**
     * Time of the last automatic identification or finished calibration; automatic identification
     * waits at least 3000 ms after it.
     */
    private var lastPresent = Calendar.getInstance()
    /**
     * Set and cleared by the sending events; while true, neither automatic nor tap identification
     * sends anything.
     */
    private var commandSendingInProgress = false

    private var macAddress: ByteArray? = null

    /**
     * Runs before the properties declared below it (commandList, sensorManager and others) are
     * initialized, so it must use only injected members. The MAC is stored here before
     * getMacAddress can be called.
     */
    init {
        encryptionHelper.init()
        saveMacIfNeeded()
        accCallback.peakThreshold = settingInteractor.getTapTapTrashhold().toDouble()
    }

    private val commandList = mutableListOf<ByteArray>()

    /**
     * Cached after the first read; it relies on saveMacIfNeeded having stored a value, and the !!
     * throws if preferences hold none.
     */
    override fun getMacAddress(): ByteArray {
        if (macAddress == null) {
            macAddress = preferences.getJSONObject(
                Globals.MAC_ADDRESS,
                ByteArray::class.java
            )!!
        }
        return macAddress!!
    }


    /**
     * Period of the calculator timer; SCAN_STOP_TIME_OUT is the 15 minute delay before a scan is
     * stopped while there is no movement.
     */
    private val SCAN_TIME_OUT: Long = 1 * 1000
    private val SCAN_STOP_TIME_OUT: Long = 15 * 60 * 1000

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without an accelerometer, in which case the gesture listener is never
     * registered.
     */
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var SENSOR_STRENG_CONSTANT = -69
    private var SENSOR_DATA_DELTA_IN_MS = 200
    /**
     * Time of the last calibration sample; samples are taken at most once every
     * SENSOR_DATA_DELTA_IN_MS (200 ms).
     */
    private var time = System.currentTimeMillis()
    private var registered = false

    /**
     * Set by start() and cleared when the stop timer fires or Bluetooth status changes; movement
     * events start a scan only while it is false.
     */
    private var isAlreadyStartedScan: Boolean = false

    /**
     * Merged history of every device seen, sorted strongest first; it is also handed to the
     * calculator running on the executor.
     */
    private val allScannedDeviceList = mutableListOf<ScannedDevice>()
    /**
     * Addresses that were already identified automatically. Entries are only added in this code,
     * and the map is also given to the calculator.
     */
    private var notifiedDevices = hashMapOf<String, Int>()
    /**
     * Per address, the count of consecutive arrivals with RSSI above the calibrated threshold.
     */
    private var deviceToIdentify = hashMapOf<String, Int>()

    private var stopScanInProgress: Boolean = false

    /**
     * Stops the scan once SCAN_STOP_TIME_OUT passes without movement, and clears both flags so the
     * next movement event starts a new scan.
     */
    private var cancelRunnable: Runnable = object : Runnable {
        override fun run() {
            stopScanInProgress = false
            isAlreadyStartedScan = false
            stop()
        }
    }

    /**
     * With no activity and no stop pending, it arms the stop timer once, so repeated still events
     * do not push it back. Movement with no running scan cancels the timer and starts scanning.
     * Movement during a scan only cancels the timer.
     */
    fun onEvent(event: EventOnFootArrived) {
        logwriter.addToLog("EventOnFootArrived", "1 -- ${event.detectedActivity?.type}")
        if (event.detectedActivity == null && stopScanInProgress.not()) {
            logwriter.addToLog("EventOnFootArrived", "2")
            stopScanInProgress = true
            scannerNoMovingHandler.postDelayed(cancelRunnable, SCAN_STOP_TIME_OUT)
        } else if (event.detectedActivity != null && isAlreadyStartedScan.not()) {
            logwriter.addToLog("EventOnFootArrived", "3")
            stopScanInProgress = false
            scannerNoMovingHandler.removeCallbacksAndMessages(null)
            // start() is posted to the main looper, so scanning starts from the main thread
            // whatever thread delivered the event.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    start()
                }
            })
        } else if (event.detectedActivity != null) {
            logwriter.addToLog("EventOnFootArrived", "4")
            stopScanInProgress = false
            scannerNoMovingHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Clears the scan state and cancels a pending stop, so the next movement event starts scanning
     * again; reStartScan posts this event itself.
     */
    fun onEvent(event: BluetoothStatusChangedEvent) {
        stopScanInProgress = false
        isAlreadyStartedScan = false
        scannerNoMovingHandler.removeCallbacks(cancelRunnable)
    }

    fun onEvent(event: EventCommandSendingInProgress) {
        commandSendingInProgress = true
    }

    fun onEvent(event: EventCommandSendingDone) {
        commandSendingInProgress = false
    }

    fun onEvent(event: DeviceNotRespondingException) {
        commandSendingInProgress = false
    }

    /**
     * Passwords are stored encrypted under the device's Bluetooth address; with none stored this
     * returns an empty string, and login then fails in encodePasswordToDevice.
     */
    override fun getInstallerPassword(device: ScannedDevice) =
        preferences.getString(device.device.address)?.let {
            encryptionHelper.decrypt(it)
        } ?: ""

    override fun setInstallerPassword(device: ScannedDevice, password: String) {
        preferences.saveString(device.device.address, encryptionHelper.encrypt(password))
    }

    /**
     * Creates the list on first use and ignores an address that is already present.
     */
    override fun addFavoriteDevice(address: String) {
        val favourites = preferences.getJSONList(Globals.FAVOURITE_DEVICES, String::class.java)
        if (favourites == null) {
            preferences.saveJSONList(Globals.FAVOURITE_DEVICES, arrayListOf(address))
        } else {
            if (favourites.contains(address).not()) {
                favourites.add(address)
                preferences.saveJSONList(Globals.FAVOURITE_DEVICES, favourites)
            }
        }
    }

    override fun cancelCalibration() {
        isCalibrationFlowStarted = false
        calibrationData = null
    }

    /**
     * Expects a saved favourites list; the !! throws if none has ever been stored.
     */
    override fun removeFavoriteDevice(address: String) {
        val favourites = preferences.getJSONList(Globals.FAVOURITE_DEVICES, String::class.java)!!
        favourites.remove(address)
        preferences.saveJSONList(Globals.FAVOURITE_DEVICES, favourites)
    }

    override fun getFavouriteDevices(): ArrayList<String>? {
        return preferences.getJSONList(Globals.FAVOURITE_DEVICES, String::class.java)
    }


    /**
     * Handles each scan callback: it merges the result into the shared list, manages the gesture
     * sensor, feeds calibration and counts readings toward automatic identification.
     */
    private fun deviceArrived(scannedDevice: ScannedDevice) {
        changed = false
        counter++
        if (counter == 200L) {
            counter = 0
        }
        // Merging and sorting happen under a lock on the list.
        synchronized(allScannedDeviceList) {
            scannedDevice.let { arrivedDevice ->
                allScannedDeviceList.firstOrNull { it.device.address == arrivedDevice.device.address }
                    ?.also { device ->
                        if (device.showableName != arrivedDevice.showableName) changed = true
                        device.showableName = arrivedDevice.showableName
                        device.rssi = arrivedDevice.rssi
                        device.txLevel = arrivedDevice.txLevel
                        device.device = arrivedDevice.device
                        device.scanTime = arrivedDevice.scanTime
                        device.atsServiceUUID = arrivedDevice.atsServiceUUID
                        device.rssiDateList.add(
                            Pair(
                                arrivedDevice.scanTime,
                                arrivedDevice.rssi
                            )
                        )
                    }
                // Checked after the update, so only a new address is added, starting its own
                // history with its first reading.
                if (allScannedDeviceList.firstOrNull { it.device.address == arrivedDevice.device.address } == null) {
                    arrivedDevice.rssiDateList.add(Pair(arrivedDevice.scanTime, arrivedDevice.rssi))
                    allScannedDeviceList.add(arrivedDevice)
                }
                // Favourite status is reread from preferences on every arrival, comparing trimmed
                // addresses.
                scannedDevice.isFavourite =
                    getFavouriteDevices()?.any { it.trim() == arrivedDevice.device.address.trim() }
                        ?: false

                // Strongest first, so first() below is the device with the highest RSSI.
                if (allScannedDeviceList.size > 1)
                    allScannedDeviceList.sortByDescending { l -> l.rssi }
            }
        }

        if (allScannedDeviceList.isNotEmpty()) {
            //регистрация сенсора
            if (sensor != null && settingInteractor.isGestureMode() && !registered) {
                // Registered once; the check after this block unregisters it when gesture mode is
                // off or no filtered devices exist.
                registered = true
                sensorManager.registerListener(accCallback, sensor, SensorManager.SENSOR_DELAY_FASTEST)
            }


            //логика калибраци
            if (isCalibrationFlowStarted) {
                if (System.currentTimeMillis() - time > SENSOR_DATA_DELTA_IN_MS) {
                    time = System.currentTimeMillis()
                    var isSame = false
                    // Calibration always samples the currently strongest device.
                    val firstScanResult = allScannedDeviceList.first()
                    if (calibrationData == null)
                        calibrationData =
                            CalibrationData(firstScanResult.device.address, mutableListOf())
                    // When a different device becomes strongest, the sample window starts again
                    // for that device.
                    if (calibrationData!!.device != firstScanResult.device.address) {
                        calibrationData =
                            CalibrationData(firstScanResult.device.address, mutableListOf())
                    }
                    calibrationData!!.data.add(firstScanResult.rssi)
                    // Keeps a sliding window of the last 5 readings.
                    if (calibrationData!!.data.size > 5) {
                        calibrationData!!.data.removeAt(0)
                    }
                    var avarage = 0
                    // Calibration counts as stable when all 5 readings lie within 5 of their
                    // integer mean. Example: -60, -62, -58, -61, -59 sum to -300, mean -60,
                    // largest gap 2, so -60 is saved.
                    if (calibrationData!!.data.size == 5) {
                        avarage = calibrationData!!.data.sum() / calibrationData!!.data.size
                        isSame = true
                        calibrationData!!.data.forEach {
                            val delta = avarage - it
                            val deltaA = Math.abs(delta)
                            if (deltaA > 5) {
                                isSame = false
                            }
                        }
                    }
                    // Saves the mean as the calibrated value, vibrates, announces the end and
                    // resets calibration state.
                    if (isSame) {
                        lastPresent = Calendar.getInstance()
                        preferences.saveInt(Globals.CALIBRATED_DEVICE, avarage)
                        vibrate(IdentifyType.CARD_CALIBRATION_END)
                        eventBus.post(CalibrateEnded())
                        isCalibrationFlowStarted = false
                        calibrationData = null
                    }
                }
            }

            //идентификация карты
            if (settingInteractor.getSelectedCalibrationDistance() != CalibrationDistance.OFF) {

                // The threshold comes from the calibration settings for the selected distance; the
                // else branch covers any other value.
                val defaultRssi = when (settingInteractor.getSelectedCalibrationDistance()) {
                    CalibrationDistance.NEAR -> {
                        calibrationSettingsInteractor.loadNear()
                    }
                    CalibrationDistance.MID -> {
                        calibrationSettingsInteractor.loadMid()
                    }
                    CalibrationDistance.FAR -> {
                        calibrationSettingsInteractor.loadFar()
                    }
                    else -> {
                        0
                    }
                }

                // Only devices not yet identified are counted, and never for the ADMIN role.
                if (!notifiedDevices.containsKey(scannedDevice.device.address) && Globals.ROLE != Role.ADMIN){
                    if (deviceToIdentify[scannedDevice.device.address] == null)
                        deviceToIdentify[scannedDevice.device.address] = 0

                    deviceToIdentify[scannedDevice.device.address]?.also {
                        // A reading strictly above the threshold adds one and any other reading
                        // resets to zero. Example: threshold -70, readings -65, -68, -66 give 1,
                        // 2, 3; a -72 would reset to 0.
                        deviceToIdentify[scannedDevice.device.address] = if (scannedDevice.rssi > defaultRssi) it+1 else 0
                    }

                    if (deviceToIdentify[scannedDevice.device.address]!! >= calibrationSettingsInteractor.loadOpenCounter()){
                        val now = Calendar.getInstance().timeInMillis
                        // If the 3000 ms gap or sending state blocks it, the count stays at or
                        // above the limit, so a later arrival retries.
                        if (now - lastPresent.timeInMillis > 3000 && !notifiedDevices.containsKey(scannedDevice.device.address) && !commandSendingInProgress){
                            lastPresent = Calendar.getInstance()
                            notifiedDevices[scannedDevice.device.address] = 0
                            identify(scannedDevice, IdentifyType.CARD)
                        }
                    }
                }

            }
        }


        // Reads as (gesture mode and no filtered devices) or not gesture mode, because && binds
        // tighter than ||. A registered listener is unregistered in both cases, so the next
        // arrival in gesture mode can register it again.
        if (settingInteractor.isGestureMode() && filteredDevices.isNotEmpty().not() || settingInteractor.isGestureMode().not()) {
            if (registered) {
                sensorManager.unregisterListener(accCallback)
            }
            registered = false
        }

        //тригеррим EventDeviceScanEnded, чтобы было понятно, что изменилось имя одного из устройств
        if (changed) {
            eventBus.post(EventDeviceScanEnded("NameChanged"))
        }
    }

    /**
     * Logs in with the given password, or the stored one when it is null, then asks for the
     * configuration. On failure it returns before storing the password or setting selectedDevice.
     */
    override fun getConfiguration(device: ScannedDevice, password: String?) {
        logwriter.addToLog(LogWriter.GET_CONFIG, device)
        val configCommands = mutableListOf<ByteArray>()
        try {
            configCommands.add(
                login(
                    otherPassword = password,
                    device = device
                )
            )
            configCommands.add(byteArrayOf(BleCommunicationHelper.CMD_READ_CONFIG))
            bleCommunication.sendCommands(
                device, configCommands, isNeedToEncrypt
            )
        } catch (e: MobileAppException) {
            eventBus.post(e)
            return
        }

        // A password passed in is remembered only when it differs from the stored one or none is
        // stored.
        password?.let {
            val realPassword = getInstallerPassword(device)
            if (realPassword.isEmpty() || realPassword != password) setInstallerPassword(
                device, password
            )
        }
        selectedDevice = device
    }


    /**
     * ORs all flags, writes them as 8 big-endian bytes and keeps the last 6, so bits above 48 are
     * dropped. Example: flags 5 give 00 00 00 00 00 05, for a 7 byte command.
     */
    override fun setTagType(types: List<TagType>) {

        var flags = 0L
        types.forEach {
            flags = (flags or it.flag)
        }
        val tagTypeValue = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(flags).array()
            .copyOfRange(2, Long.SIZE_BYTES)

        val command = byteArrayOf(BleCommunicationHelper.CMD_SET_TAG_TYPE) + tagTypeValue
        commandList.add(command)
    }

    /**
     * Validated against Globals.wiegandTypes before toByte, so only listed values are queued.
     */
    override fun setWiegandType(type: Int) {
        if (Globals.wiegandTypes.contains(type).not())
            throw clientExceptionBuilder.build(ClientExceptionBuilder.UNKNOWN_WIEGAND_TYPE)
        val wiegandTypeValue = byteArrayOf(BleCommunicationHelper.CMD_SET_WIEGAND_TYPE, type.toByte())
        commandList.add(wiegandTypeValue)
    }

    override fun setPower(power: Byte) {
        if (Globals.powerTypes.contains(power).not())
            throw clientExceptionBuilder.build(ClientExceptionBuilder.UNKNOWN_POWER)
        val commandPower = byteArrayOf(BleCommunicationHelper.CMD_SET_POWER, power)
        commandList.add(commandPower)
    }

    /**
     * With emptyPassword the command is the login byte alone; otherwise it has 8 password bytes,
     * and an explicit otherPassword overrides the stored one.
     */
    override fun login(
        emptyPassword: Boolean,
        otherPassword: String?,
        device: ScannedDevice
    ): ByteArray {
        return if (emptyPassword) {
            byteArrayOf(BleCommunicationHelper.CMD_LOGIN)
        } else {
            byteArrayOf(BleCommunicationHelper.CMD_LOGIN) + encodePasswordToDevice(
                otherPassword ?: getInstallerPassword(device)
            )
        }
    }

    /**
     * Only queued; it is sent with the next sendCommandListToDevice.
     */
    override fun changePassword(password: String) {
        val encodedPassword = encodePasswordToDevice(password)
        commandList.add(byteArrayOf(BleCommunicationHelper.CMD_SET_PASSWORD) + encodedPassword)
    }


    /**
     * Queues a 20 byte command: one command byte plus the name padded with zeros to 19. Example:
     * "Gate" is 4 bytes plus 15 zeros.
     */
    override fun changeName(name: String) {
        val encodedName = encodeNameToDevice(name)
        // pad the name to a fixed 19 byte field
        val count = 19 - encodedName.size
        val zeros = ByteArray(count) { 0 }
        commandList.add(byteArrayOf(BleCommunicationHelper.CMD_SET_NAME) + encodedName + zeros)
    }

    /**
     * Sent at once, behind a login, without the queued commands.
     */
    override fun factoryReset(device: ScannedDevice) {
        val commands = mutableListOf<ByteArray>()
        try {
            commands.add(login(device = device))
            commands.add(byteArrayOf(BleCommunicationHelper.CMD_FACTORY_RESET))
            bleCommunication.sendCommands(
                device, commands, isNeedToEncrypt
            )
        } catch (e: MobileAppException) {
            eventBus.post(e)
        }
    }

    /**
     * Sent at once and without a login command.
     */
    override fun search(device: ScannedDevice) {
        logwriter.addToLog(LogWriter.SEARCH, device)
        try {
            bleCommunication.sendCommands(
                device, listOf(byteArrayOf(BleCommunicationHelper.CMD_SEARCH)), isNeedToEncrypt
            )
        } catch (e: MobileAppException) {
            eventBus.post(e)
        }
    }

    /**
     * The ID is the last 4 bytes of the stored MAC or UUID, read as an unsigned big-endian number
     * and sent as decimal ASCII. Example: bytes 00 00 01 02 give 258, sent as "258". It vibrates
     * only if sending did not throw.
     */
    override fun identify(device: ScannedDevice, identifyType: IdentifyType) {
        logwriter.addToLog(device, identifyType)
        try {
            val deviceId = convertByteArrayToInt(
                getMacAddress()
                    .copyOfRange(
                        getMacAddress().size - 4,
                        getMacAddress().size
                    )
            ).toString().toByteArray()
            bleCommunication.sendCommands(
                device, listOf(byteArrayOf(BleCommunicationHelper.CMD_IDENTIFY) + deviceId), isNeedToEncrypt
            )
            vibrate(identifyType)
        } catch (e: MobileAppException) {
            eventBus.post(e)
        }
    }

    /**
     * Registers this object with EventBus once, so the onEvent handlers start receiving events;
     * every scan result is routed to deviceArrived.
     */
    override fun start() {
        isAlreadyStartedScan = true
        if (!eventBus.isRegistered(this)) eventBus.register(this)
        bleCommunication.startScan {
            deviceArrived(it)
        }
    }


    /**
     * Removes the pending timer run, which ends the repeating calculator chain.
     */
    override fun stopScanTimeoutHandler() {
        scanTimeOutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Reposts itself every second until stopScanTimeoutHandler is called, and skips launching a
     * calculator while the previous one is still running. Each call starts one more chain.
     */
    override fun startScanTimeoutHandler() {
        scanTimeOutHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!calculateDeviceScanParameterInProgress) {
                    calculateDeviceScanParameterInProgress = true
                    ScannerDeviceParameterCalculator(allScannedDeviceList, filteredDevices, notifiedDevices, deviceToIdentify)
                        .executeOnExecutor(executor)
                }
                scanTimeOutHandler.postDelayed(this, SCAN_TIME_OUT)
            }
        }, SCAN_TIME_OUT)

    }

    /**
     * The busy flag is cleared on every result, but the list is replaced only when the calculator
     * reports a change.
     */
    fun onEvent(event: EventFilteredDevicesCalculated) {
        calculateDeviceScanParameterInProgress = false
        if (event.isChanged) {
            filteredDevices = event.filteredDevices
        }
    }

    /**
     * Delivered on the main thread. It ranks filtered devices by rssiGrowingCount in ascending
     * order and identifies the first one, unless commands are being sent.
     */
    fun onEventMainThread(event: EventTroubleTap) {
        if (filteredDevices.isNotEmpty() && settingInteractor.isGestureMode()) {
            val rssiGrowingCountList = mutableListOf<Pair<ScannedDevice, Int>>()
            filteredDevices.forEach { device ->
                rssiGrowingCountList.add(Pair(device, rssiGrowingCount(device)))
            }
            rssiGrowingCountList.sortWith(RssiComparator())
            if (!commandSendingInProgress) identify(rssiGrowingCountList.first().first, IdentifyType.TAP_TAP)
        }
    }

    /**
     * Orders pairs by their count, lowest first; a null pair compares equal to anything.
     */
    class RssiComparator : Comparator<Pair<ScannedDevice, Int>> {
        override fun compare(
            device1: Pair<ScannedDevice, Int>?,
            device2: Pair<ScannedDevice, Int>?
        ): Int {
            return if (device1 != null && device2 != null)
                device1.second.compareTo(device2.second)
            else
                0
        }
    }

    /**
     * 700 ms for TAP_TAP and 200 ms for every other type; on API 26+ it uses a one-shot effect at
     * amplitude 255, the highest value allowed.
     */
    override fun vibrate(identifyType: IdentifyType) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        vibrator?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (identifyType == IdentifyType.TAP_TAP)
                    it.vibrate(VibrationEffect.createOneShot(700, 255))
                else
                    it.vibrate(VibrationEffect.createOneShot(200, 255))
            } else {
                if (identifyType == IdentifyType.TAP_TAP)
                    it.vibrate(700)
                else
                    it.vibrate(200)
            }
        }
    }

    /**
     * Counts adjacent pairs in rssiAvgList where both values are non-zero and the later one is
     * greater. Example: -70, -65, 0, -60, -58 gives 2. Lists shorter than 2 give 0.
     */
    private fun rssiGrowingCount(currentDevice: ScannedDevice): Int {
        var growingCount = 0
        for (position in 0..currentDevice.rssiAvgList.size - 2) {

            if (currentDevice.rssiAvgList[position] != 0) {

                if (currentDevice.rssiAvgList[position + 1] != 0) {

                    if (currentDevice.rssiAvgList[position + 1]!! > currentDevice.rssiAvgList[position]!!) {
                        growingCount++
                    }
                }
            }
        }
        return growingCount
    }


    override fun stop() {
        bleCommunication.stopScan(true)
    }

    /**
     * Acts only while a scan runs; the posted event clears the scan flags and the pending stop
     * before the scan restarts.
     */
    override fun reStartScan() {
        if (bleCommunication.scanIsRunning()) {
            eventBus.post(BluetoothStatusChangedEvent())
            stop()
            start()
        }
    }

    /**
     * Uses the hardware address of the wlan0 interface when it has at least 4 bytes. If it is
     * missing or any exception occurs, it stores 16 random UUID bytes instead, so identify always
     * has 4 bytes to read.
     */
    private fun saveMacIfNeeded() {
        if (preferences.getString(Globals.MAC_ADDRESS) == null) {
            var saved = false
            try {
                val all = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (nif in all) {
                    if (!nif.name.equals("wlan0")) continue

                    val macBytes = nif.hardwareAddress ?: continue
                    if (macBytes.size < 4) continue
                    preferences.saveJSONObject(Globals.MAC_ADDRESS, macBytes)
                    saved = true
                }
            } catch (e: Exception) {
            }
            if (!saved) {
                val uuid = UUID.randomUUID()
                preferences.saveJSONObject(Globals.MAC_ADDRESS, asBytes(uuid))
            }
        }
    }

    /**
     * Encodes as UTF-8 and requires 1 to 8 bytes with no zero byte, since zero is the padding
     * value. Example: "1234" becomes 31 32 33 34 00 00 00 00.
     */
    private fun encodePasswordToDevice(password: String): ByteArray {
        if (password.isNullOrEmpty()) throw clientExceptionBuilder.build(ClientExceptionBuilder.EMPTY_PASSWORD)
        val bytes = password.toByteArray()
        if (bytes.contains(0)) throw clientExceptionBuilder.build(ClientExceptionBuilder.PASSWORD_CONTAINS_ZERO)
        if (bytes.size > 8) throw clientExceptionBuilder.build(ClientExceptionBuilder.PASSWORD_TOO_LONG)
        if (bytes.size < 8) {
            val byteArray = ByteArray(8 - bytes.size) { 0 }
            return bytes + byteArray
        }
        return bytes
    }

    /**
     * The limit counts UTF-8 bytes, so names with multibyte characters fit fewer characters into
     * the 19 byte field.
     */
    private fun encodeNameToDevice(name: String): ByteArray {
        if (name.isNullOrEmpty()) throw clientExceptionBuilder.build(ClientExceptionBuilder.EMPTY_NAME)
        val bytes = name.toByteArray()
        if (bytes.size > 19) throw clientExceptionBuilder.build(ClientExceptionBuilder.NAME_TOO_LONG)
        return bytes
    }

    companion object {
        /**
         * Most significant half first, both big-endian, giving 16 bytes.
         */
        fun asBytes(uuid: UUID): ByteArray {
            val b: ByteBuffer = ByteBuffer.wrap(ByteArray(16))
            b.putLong(uuid.mostSignificantBits)
            b.putLong(uuid.leastSignificantBits)
            return b.array()
        }

        /**
         * Reads the first 4 bytes as an unsigned big-endian value; the 0xFF masks stop sign
         * extension. Example: FF 00 00 01 gives 4278190081. Needs at least 4 bytes.
         */
        fun convertByteArrayToInt(array: ByteArray): UInt =
            ((array[0].toUInt() and 0xFFu) shl 24) or
                    ((array[1].toUInt() and 0xFFu) shl 16) or
                    ((array[2].toUInt() and 0xFFu) shl 8) or
                    (array[3].toUInt() and 0xFFu)
    }
}
