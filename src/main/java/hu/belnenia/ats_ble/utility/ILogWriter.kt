/*
 * Declares the logging contract that LogWriter implements: overloads of addToLog that turn
 * settings, calibration data, scanned devices, device maps or plain key/value pairs into text
 * entries, plus addDeviceParams for the phone's own details.
 */
package hu.belnenia.ats_ble.utility

import hu.belnenia.ats_ble.interactor.IdentifyType
import hu.belnenia.ats_ble.model.CalibrationModel
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.model.SettingsModel
import java.util.HashMap

interface ILogWriter {
    fun addToLog(loadSettingsModel: SettingsModel)
    fun addToLog(loadCalibrationModel: CalibrationModel)
    fun addToLog(device: ScannedDevice, identifyType: IdentifyType?)
    fun addToLog(device: ScannedDevice, avgDb: Int?)
    fun addToLog(device: ScannedDevice)
    fun addToLog(key: String, value: String?)
    /**
     * addSeparator decides whether a separator block follows the entry.
     */
    fun addToLog(key: String, value: String?, addSeparator: Boolean?)
    fun addToLog(device: HashMap<String, Int>)
    fun addToLog(key: String, device: ScannedDevice)
    fun addDeviceParams()
}
