/*
 * Supported languages, saved as the selected language in SettingsModel.
 */
package hu.belnenia.ats_ble.model

enum class Language {HU,EN}
