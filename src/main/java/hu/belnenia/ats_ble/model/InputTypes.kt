/*
 * Input type enumeration that has only one value, PASSWORD.
 */
package hu.belnenia.ats_ble.model

enum class InputTypes {PASSWORD}
