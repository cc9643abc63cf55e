/*
 * Screen contract that lets the presenter open and close the calibration dialog.
 */
package hu.belnenia.ats_ble.presentation.calibration

import hu.belnenia.ats_ble.presentation.base.IBaseScreen

interface ICalibrationActivity : IBaseScreen {
    fun showCalibratingDialog()
    fun hideCalibratingDialog()
}
