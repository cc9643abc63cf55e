/*
 * Declares getters and setters for the language, the calibration distance, three boolean flags and
 * one integer threshold. It adds a loader for the whole SettingsModel and a log call. Language is
 * nullable in both directions, while calibration distance is returned non-null but may be saved as
 * null.
 */
package hu.belnenia.ats_ble.interactor

import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.model.Language
import hu.belnenia.ats_ble.model.SettingsModel

interface ISettingsInteractor {
    fun getSelectedLanguage(): Language?
    fun saveSelectedLanguage(language: Language?)

    fun getSelectedCalibrationDistance(): CalibrationDistance
    fun saveSelectedCalibrationDistance(calibrationDistance: CalibrationDistance?)

    fun loadSettingsModel(): SettingsModel

    fun isGestureMode(): Boolean
    fun saveGestureMode(value: Boolean)

    fun isEncryption(): Boolean
    fun saveEncryption(value: Boolean)

    fun isPresenterMode(): Boolean
    fun savePresenterMode(value: Boolean)

    fun getTapTapTrashhold(): Int
    fun saveTabTapTrashhold(trashHold: Int)

    fun logSettings()
}
