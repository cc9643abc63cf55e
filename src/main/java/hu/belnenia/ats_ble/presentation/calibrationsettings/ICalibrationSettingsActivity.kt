/*
 * Screen contract the presenter drives; it receives the loaded calibration model to display.
 */
package hu.belnenia.ats_ble.presentation.calibrationsettings

import hu.belnenia.ats_ble.model.CalibrationModel
import hu.belnenia.ats_ble.presentation.base.IBaseScreen

interface ICalibrationSettingsActivity: IBaseScreen {
    fun showContent(calibrationModel: CalibrationModel)
}
