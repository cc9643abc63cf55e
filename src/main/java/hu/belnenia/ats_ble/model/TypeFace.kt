/*
 * Two plain constants, LIGHT and NORMAL, that carry no data.
 */
package hu.belnenia.ats_ble.model

enum class TypeFace {
    LIGHT,
    NORMAL
}
