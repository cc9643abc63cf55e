/*
 * Pairs a device string with a mutable list of integer calibration values.
 */
package hu.belnenia.ats_ble.model

data class CalibrationData (
    var device: String,
    val data: MutableList<Int>
)
