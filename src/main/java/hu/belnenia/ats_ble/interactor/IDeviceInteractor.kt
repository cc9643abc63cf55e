/*
 * Declares what the screens, the service and the boot receiver call on a reader: scanning and its
 * timeout, queued commands, favourites, installer passwords, reader settings and tap-tap
 * calibration. The tests get it from Koin and drive whole flows through it.
 */
package hu.belnenia.ats_ble.interactor

import hu.belnenia.ats_ble.model.Config
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.model.TagType
import java.util.LinkedList

/**
 * Scanning, reader commands, favourites, installer passwords and calibration, as the screens,
 * the service and the boot receiver use them.
 */
interface IDeviceInteractor {
    var isCalibrationFlowStarted: Boolean
    var selectedDevice: ScannedDevice?
    var selectedDeviceConfig: Config?

    fun saveTapTapValue(value: Int)
    fun resetCommandList()
    fun sendCommandListToDevice(device: ScannedDevice)
    fun getFilteredDevices(): LinkedList<ScannedDevice>
    /**
     * The tests read the last four bytes of this address as the card number sent with
     * identification.
     */
    fun getMacAddress(): ByteArray
    fun getInstallerPassword(device: ScannedDevice): String
    /**
     * The tests expect the password to be kept in preferences under the reader's address, not as
     * plain text.
     */
    fun setInstallerPassword(device: ScannedDevice, password: String)
    fun addFavoriteDevice(address: String)
    fun cancelCalibration()
    fun removeFavoriteDevice(address: String)
    fun getFavouriteDevices(): ArrayList<String>?
    fun getConfiguration(device: ScannedDevice, password: String?)
    fun setTagType(types: List<TagType>)
    fun setWiegandType(type: Int)
    fun setPower(power: Byte)
    /**
     * Returns the login command bytes. For password "abc" the tests expect 0x31, the three
     * characters and five zero bytes, nine bytes in all.
     */
    fun login(emptyPassword: Boolean = false, otherPassword: String? = null, device: ScannedDevice): ByteArray
    fun changePassword(password: String)
    fun changeName(name: String)
    fun factoryReset(device: ScannedDevice)
    fun search(device: ScannedDevice)
    fun identify(device: ScannedDevice, identifyType: IdentifyType)
    fun start()
    fun stopScanTimeoutHandler()
    fun startScanTimeoutHandler()
    fun vibrate(identifyType: IdentifyType)
    fun stop()
    fun reStartScan()
}
