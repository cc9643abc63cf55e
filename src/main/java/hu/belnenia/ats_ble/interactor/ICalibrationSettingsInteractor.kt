/*
 * Declares a save and a load for each of seven integer calibration values. It also offers access
 * to the whole CalibrationModel and a call that logs it.
 */
package hu.belnenia.ats_ble.interactor

import hu.belnenia.ats_ble.model.CalibrationModel

interface ICalibrationSettingsInteractor {
    fun saveNear(value: Int)

    fun saveMid(value: Int)

    fun saveFar(value: Int)

    fun saveInvisible(value: Int)

    fun saveOpenCounter(value: Int)

    fun saveReOpen(value: Int)

    fun saveReOpenTime(value: Int)

    fun loadNear(): Int

    fun loadMid(): Int

    fun loadFar(): Int

    fun loadInvisible(): Int

    fun loadOpenCounter(): Int

    fun loadReOpen(): Int

    fun loadReOpenTime(): Int

    fun loadCalibrationModel(): CalibrationModel

    fun logSettings()
}
