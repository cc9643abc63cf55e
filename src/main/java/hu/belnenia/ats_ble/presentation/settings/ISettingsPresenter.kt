/*
 * Declares what the settings screen may ask of its presenter: the current language and calibration
 * selections it compares against, a save call for each setting, copying the card number, and back
 * handling.
 */
package hu.belnenia.ats_ble.presentation.settings

import android.content.Context
import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.model.Language
import hu.belnenia.ats_ble.presentation.base.IBasePresenter

interface ISettingsPresenter : IBasePresenter {
    var selectedLanguage: Language?
    var selectedCalibrationDistance: CalibrationDistance?
    var calibrationUnsaved: Boolean
    fun saveLanguage(applicationContext: Context, language: Language?)
    fun saveCalibrationDistance(calibrationDistance: CalibrationDistance?)
    fun savePresenterMode(value: Boolean)
    fun saveTapTresholdValue(value: Int)
    fun saveGestureMode(value: Boolean)
    fun copyToClipBoardCardNumber()
    fun backPressed()
}
