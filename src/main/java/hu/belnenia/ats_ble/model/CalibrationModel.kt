/*
 * Integer calibration settings, each with a default, so it can be constructed without arguments.
 */
package hu.belnenia.ats_ble.model

data class CalibrationModel (
    var near: Int = -43,
    var mid: Int = -50,
    var far: Int = -56,
    var invisible :Int = -65,
    var openCounter :Int = 1,
    var reOpen :Int = -67,
    var reOpenTime :Int = 2
)
