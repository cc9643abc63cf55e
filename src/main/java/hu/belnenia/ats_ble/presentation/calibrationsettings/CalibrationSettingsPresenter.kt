/*
 * Converts seekbar progress into stored calibration values and saves each one through the injected
 * interactor. Each save returns the converted value so the screen can display it. When the screen
 * is configured, the presenter loads the saved model and passes it to the screen. Signal values
 * subtract progress from a negative base, while counter and time add one; both are the exact
 * inverses of the activity's showContent mapping.
 */
package hu.belnenia.ats_ble.presentation.calibrationsettings

import hu.belnenia.ats_ble.interactor.ICalibrationSettingsInteractor
import hu.belnenia.ats_ble.presentation.base.BasePresenter
import org.koin.core.inject

class CalibrationSettingsPresenter : BasePresenter(),
    ICalibrationSettingsPresenter {

    /**
     * Koin injects the interactor lazily, so it is resolved on first use.
     */
    private val calibrationSettingsInteractor: ICalibrationSettingsInteractor by inject()

    override fun configureScreen() {
        // The base configuration runs first. The safe cast skips showContent when the attached
        // screen is not a calibration settings screen.
        super.configureScreen()
        (screen as? ICalibrationSettingsActivity)?.showContent(calibrationSettingsInteractor.loadCalibrationModel())
    }

    // seekbar progress is converted to the stored value and returned for display
    override fun saveNear(value: Int): Int {
        // -75 - (value - 45) reduces to -30 - value, so progress 0 gives -30 and progress 10 gives
        // -40.
        val result = -75 - (value - 45)
        calibrationSettingsInteractor.saveNear(result)
        return result
    }

    override fun saveMid(value: Int): Int {
        val result = -75 - (value - 45)
        calibrationSettingsInteractor.saveMid(result)
        return result
    }

    override fun saveFar(value: Int): Int {
        val result = -75 - (value - 45)
        calibrationSettingsInteractor.saveFar(result)
        return result
    }

    override fun saveInvisible(value: Int): Int {
        // -90 - (value - 50) reduces to -40 - value, so progress 0 gives -40 and progress 20 gives
        // -60.
        val result = -90 - (value - 50)
        calibrationSettingsInteractor.saveInvisible(result)
        return result
    }

    override fun saveReOpen(value: Int): Int {
        val result = -90 - (value - 50)
        calibrationSettingsInteractor.saveReOpen(result)
        return result
    }

    override fun saveOpenCounter(value: Int): Int {
        // The offset of one means progress 0 is stored as 1.
        val result = value + 1
        calibrationSettingsInteractor.saveOpenCounter(result)
        return result
    }

    override fun saveOpenTime(value: Int): Int {
        val result = value + 1
        // The open time value is stored through saveReOpenTime.
        calibrationSettingsInteractor.saveReOpenTime(result)
        return result
    }

    override fun logCalibrationSettings() {
        calibrationSettingsInteractor.logSettings()
    }

}
