/*
 * Holds app-wide constants in a companion object: preference key strings, the build role, the
 * allowed Wiegand formats and power bytes, and the threshold bounds.
 */
package hu.belnenia.ats_ble.utility

import hu.belnenia.ats_ble.BuildConfig

class Globals {

    companion object {
        const val APP_SETTINGS = "APP_SETTINGS"
        const val FAVOURITE_DEVICES = "FAVOURITE_DEVICES"
        const val CALIBRATED_DEVICE = "CALIBRATED_DEVICE"
        const val CALIBRATED_DEVICE_DOUBLE = "CALIBRATED_DEVICE_DOUBLE"
        const val CALIBRATION_SETTINGS = "CALIBRATION_SETTINGS"
        const val MAC_ADDRESS = "MAC_ADDRESS"

        /**
         * Starts from the build configuration but is a var, so it can be reassigned at runtime.
         */
        var ROLE = BuildConfig.ROLE

        val wiegandTypes = listOf(26, 32, 34, 37, 39, 40, 44, 56, 200)
        val powerTypes = listOf<Byte>(0x00, 0x01, 0x02)

        const val minTreshold = 10
        const val maxThreshold = 100
        const val thresholdStep = 1
    }
}
