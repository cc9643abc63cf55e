/*
 * Keeps all app settings as one SettingsModel, stored as JSON in the injected preferences under
 * the single key Globals.APP_SETTINGS. Each setter loads the whole model, changes one field and
 * writes the whole object back. Each getter reloads the model, so this object caches no settings.
 * When nothing usable is stored, a default SettingsModel stands in. The preferences and log writer
 * come from Koin injection.
 */
package hu.belnenia.ats_ble.interactor

import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.model.Language
import hu.belnenia.ats_ble.model.SettingsModel
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

class SettingInteractor : ISettingsInteractor, KoinComponent {

    //region Properties
    private val preferences: IPreferences by inject()
    private val logwriter: ILogWriter by inject()
    //endregion

    //region Public methods
    override fun saveGestureMode(value: Boolean) {
        // The full model is loaded first so that the other fields keep their stored values when
        // the whole object is written back.
        val settingsModel = loadSettingsModel()
        settingsModel.gestureMode = value
        saveSettingsModel(settingsModel)
    }

    override fun savePresenterMode(value: Boolean) {
        val settingsModel = loadSettingsModel()
        settingsModel.presentMode = value
        saveSettingsModel(settingsModel)
    }

    override fun saveSelectedLanguage(language: Language?) {
        val settingsModel = loadSettingsModel()
        settingsModel.selectedLanguage = language
        saveSettingsModel(settingsModel)
    }

    override fun saveSelectedCalibrationDistance(calibrationDistance: CalibrationDistance?) {
        val settingsModel = loadSettingsModel()
        // A null argument throws NullPointerException here, before anything is saved.
        settingsModel.calibrationDistance = calibrationDistance!!
        saveSettingsModel(settingsModel)
    }

    override fun saveTabTapTrashhold(trashHold: Int) {
        val settingsModel = loadSettingsModel()
        settingsModel.tapThreshold = trashHold
        saveSettingsModel(settingsModel)
    }

    override fun saveEncryption(value: Boolean) {
        val settingsModel = loadSettingsModel()
        settingsModel.encryption = value
        saveSettingsModel(settingsModel)
    }

    /**
     * Getters read preferences again on every call, so a value saved just before is returned at
     * once.
     */
    override fun isGestureMode(): Boolean =
        loadSettingsModel().gestureMode

    override fun isPresenterMode(): Boolean =
        loadSettingsModel().presentMode

    override fun getSelectedLanguage(): Language? =
        loadSettingsModel().selectedLanguage

    override fun getSelectedCalibrationDistance(): CalibrationDistance =
        loadSettingsModel().calibrationDistance

    override fun getTapTapTrashhold(): Int =
        loadSettingsModel().tapThreshold

    override fun isEncryption(): Boolean =
        loadSettingsModel().encryption

    /**
     * If the lookup yields null, a fresh SettingsModel with its defaults is returned. That default
     * is only written to preferences once some setter saves.
     */
    override fun loadSettingsModel(): SettingsModel {
        val settingsModel: SettingsModel? = preferences.getJSONObject(Globals.APP_SETTINGS, SettingsModel::class.java)
        return settingsModel ?: SettingsModel()
    }

    override fun logSettings() {
        // Logs the settings as they are currently stored, not any copy held by a caller.
        logwriter.addToLog(loadSettingsModel())
    }

    //endregion

    //region Private methods
    private fun saveSettingsModel(settingsModel: SettingsModel) {
        // Replaces the whole stored object under the one key.
        preferences.saveJSONObject(Globals.APP_SETTINGS, settingsModel)
    }
    //endregion
}
