/*
 * Calibration distance choices that SettingsModel.calibrationDistance takes, including OFF.
 */
package hu.belnenia.ats_ble.model

enum class CalibrationDistance {OFF, NEAR, MID, FAR}
