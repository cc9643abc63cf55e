/*
 * Callbacks the presenter uses to fill the settings screen with stored settings and to show the
 * card number.
 */
package hu.belnenia.ats_ble.presentation.settings

import hu.belnenia.ats_ble.model.SettingsModel
import hu.belnenia.ats_ble.presentation.base.IBaseScreen

interface ISettingsActivity : IBaseScreen {
    fun showContent(settingsModel: SettingsModel?, macAddress: ByteArray)
    fun showCardNumber(cardNumber: String)
}
