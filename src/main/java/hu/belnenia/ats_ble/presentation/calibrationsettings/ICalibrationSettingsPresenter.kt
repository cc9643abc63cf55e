/*
 * Presenter contract: each save takes raw seekbar progress and returns the converted value it
 * stored. logCalibrationSettings is called when the screen pauses.
 */
package hu.belnenia.ats_ble.presentation.calibrationsettings

import hu.belnenia.ats_ble.presentation.base.IBasePresenter

interface ICalibrationSettingsPresenter : IBasePresenter {
    fun saveNear(value: Int): Int
    fun saveMid(value: Int): Int
    fun saveFar(value: Int): Int
    fun saveInvisible(value: Int): Int
    fun saveReOpen(value: Int): Int
    fun saveOpenCounter(value: Int): Int
    fun saveOpenTime(value: Int): Int
    fun logCalibrationSettings()
}
