/*
 * Presenter for the calibration screen. It checks for devices and records the start time. It then
 * reacts to the CalibrateEnded event or a MobileAppException. Results are handed to the settings
 * presenter as flags and messages.
 */
package hu.belnenia.ats_ble.presentation.calibration

import android.os.Handler
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.event.CalibrateEnded
import hu.belnenia.ats_ble.interactor.ISettingsInteractor
import hu.belnenia.ats_ble.presentation.base.BasePresenter
import hu.belnenia.ats_ble.presentation.settings.ISettingsPresenter
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import java.util.Calendar
import org.koin.core.inject
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

class CalibrationPresenter : BasePresenter(), ICalibrationPresenter {

    private val settingInteractor: ISettingsInteractor by inject()
    private val deviceInteractor: IDeviceInteractor by inject()
    /**
     * Shared settings presenter that receives the unsaved flag and the cancel message for later
     * display.
     */
    private val settingsPresenter: ISettingsPresenter by inject()

    /**
     * Set only in calibrationClicked. It is read when CalibrateEnded arrives to measure how long
     * the dialog has been up.
     */
    private var calibrationTime: Calendar? = null

    override fun calibrationClicked() {
        // A null or empty device list both take the toast branch.
        if (deviceInteractor.getFilteredDevices().isNullOrEmpty()) {
            screen?.apply {
                showToastMessage(context.getString(R.string.not_available_device))
            }
        } else {
            calibrationTime = Calendar.getInstance()
            deviceInteractor.isCalibrationFlowStarted = true
            (screen as? ICalibrationActivity)?.apply {
                showCalibratingDialog()
            }
        }
    }

    override fun backArrowClicked() {
        settingsPresenter.calibrationUnsaved = true
    }

    override fun cancelCalibrating() {
        settingsPresenter.messageToShow = context.getString(R.string.calibration_cancel)
        deviceInteractor.cancelCalibration()
    }

    /**
     * For example, an end after 500 ms schedules endCalibration 1500 ms later, while an end after
     * 2500 ms calls it at once.
     */
    fun onEventMainThread(event: CalibrateEnded) {
        screen?.apply {
            val currentTime = Calendar.getInstance().timeInMillis
            val calibratingInProgressFor = currentTime - calibrationTime!!.timeInMillis
            // the calibrating dialog stays visible for at least 2 seconds
            if (calibratingInProgressFor < 2000L) {
                // The Handler binds to the current thread's looper, which is the main thread in
                // this handler.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        endCalibration()
                    }
                }, 2000L - calibratingInProgressFor)
            } else {
                endCalibration()
            }
        }

    }

    private fun endCalibration() {
        // Presenter mode is saved as true before the dialog closes and the screen is left.
        settingInteractor.savePresenterMode(true)
        (screen as? ICalibrationActivity)?.hideCalibratingDialog()
    }

    override fun onEventMainThread(exp: MobileAppException) {
        // The base handler hides the loader and shows the message, and then the dialog is closed,
        // which also leaves the screen.
        super.onEventMainThread(exp)
        (screen as? ICalibrationActivity)?.apply {
            hideCalibratingDialog()
        }
    }
}
