/*
 * Holds one three-axis sensor reading with timestamp t; r mirrors z.
 */
package hu.belnenia.ats_ble.utility

data class SensorData(val x: Float, val y: Float, val z: Float, val t: Long) {
    val r: Float

    init {
        r = z
    }
}
