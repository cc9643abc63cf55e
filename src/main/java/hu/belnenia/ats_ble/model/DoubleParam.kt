/*
 * Wraps a single double average value, which defaults to 2.0.
 */
package hu.belnenia.ats_ble.model

data class DoubleParam (
    var avg: Double = 2.0
)
