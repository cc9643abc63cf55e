/*
 * Mutable settings whose defaults are encryption on, both modes off, no language, tap threshold 10
 * and calibration off.
 */
package hu.belnenia.ats_ble.model

data class SettingsModel(
    var gestureMode: Boolean = false,
    var presentMode: Boolean = false,
    var selectedLanguage: Language? = null,
    var encryption: Boolean = true,
    var tapThreshold: Int = 10,
    var calibrationDistance: CalibrationDistance = CalibrationDistance.OFF
)
