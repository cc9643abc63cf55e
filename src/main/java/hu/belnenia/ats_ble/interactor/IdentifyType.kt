/*
 * Lists four identification kinds as a closed set, so when-expressions over it can be exhaustive.
 */
package hu.belnenia.ats_ble.interactor

enum class IdentifyType {
    TAP_TAP,
    CARD,
    SELECT_MANUAL,
    CARD_CALIBRATION_END
}
