/*
 * Presenter contract for the calibration screen's button and back actions.
 */
package hu.belnenia.ats_ble.presentation.calibration

import hu.belnenia.ats_ble.presentation.base.IBasePresenter

interface ICalibrationPresenter: IBasePresenter {
    fun calibrationClicked()
    fun backArrowClicked()
    fun cancelCalibrating()
}
