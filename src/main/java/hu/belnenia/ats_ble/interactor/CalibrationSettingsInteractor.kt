/*
 * Keeps seven integer calibration values inside one CalibrationModel stored as JSON in preferences
 * under Globals.CALIBRATION_SETTINGS. Every setter reads the whole model, changes one field and
 * writes the whole model back, so the other fields keep their stored values. Every getter reloads
 * the model from preferences, with nothing cached in memory. When nothing is stored,
 * loadCalibrationModel returns a default-constructed CalibrationModel, so the getters then report
 * its defaults. Preferences and the log writer are obtained from Koin on first use.
 */
package hu.belnenia.ats_ble.interactor

import hu.belnenia.ats_ble.model.CalibrationModel
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

class CalibrationSettingsInteractor: KoinComponent, ICalibrationSettingsInteractor {

    /**
     * Resolved lazily from Koin by inject(), so the first access needs a Koin definition for
     * IPreferences to be loaded.
     */
    private val preferences: IPreferences by inject()
    private val logwriter: ILogWriter by inject()

    /**
     * Example: with near=1 and mid=2 stored, saveNear(5) loads the model, sets near to 5 and saves
     * it, leaving mid at 2.
     */
    override fun saveNear(value: Int) {
        loadCalibrationModel().also {
            it.near = value
            saveCalibrationModel(it)
        }
    }

    override fun saveMid(value: Int) {
        loadCalibrationModel().also {
            it.mid = value
            saveCalibrationModel(it)
        }
    }

    override fun saveFar(value: Int) {
        loadCalibrationModel().also {
            it.far = value
            saveCalibrationModel(it)
        }
    }

    override fun saveInvisible(value: Int) {
        loadCalibrationModel().also {
            it.invisible = value
            saveCalibrationModel(it)
        }
    }

    override fun saveOpenCounter(value: Int) {
        loadCalibrationModel().also {
            it.openCounter = value
            saveCalibrationModel(it)
        }
    }

    override fun saveReOpen(value: Int) {
        loadCalibrationModel().also {
            it.reOpen = value
            saveCalibrationModel(it)
        }
    }

    override fun saveReOpenTime(value: Int) {
        loadCalibrationModel().also {
            it.reOpenTime = value
            saveCalibrationModel(it)
        }
    }

    override fun loadNear(): Int {
        return loadCalibrationModel().near
    }

    override fun loadMid(): Int {
        return loadCalibrationModel().mid
    }

    override fun loadFar(): Int {
        return loadCalibrationModel().far
    }

    override fun loadInvisible(): Int {
        return loadCalibrationModel().invisible
    }

    override fun loadOpenCounter(): Int {
        return loadCalibrationModel().openCounter
    }

    override fun loadReOpen(): Int {
        return loadCalibrationModel().reOpen
    }

    override fun loadReOpenTime(): Int {
        return loadCalibrationModel().reOpenTime
    }

    override fun loadCalibrationModel(): CalibrationModel {
        // Falls back to a new CalibrationModel when the preference read yields null, so callers
        // never receive null.
        return preferences.getJSONObject(Globals.CALIBRATION_SETTINGS, CalibrationModel::class.java) ?: CalibrationModel()
    }

    override fun logSettings() {
        // Logs a freshly loaded model, so the entry reflects what is stored in preferences right
        // now.
        logwriter.addToLog(loadCalibrationModel())
    }

    private fun saveCalibrationModel(calibrationModel: CalibrationModel) {
        preferences.saveJSONObject(Globals.CALIBRATION_SETTINGS, calibrationModel)
    }
}
