/*
 * Declares what the reader-settings screen must provide: showing reader name, info and config,
 * plus showing or hiding auth, saving and password-mismatch dialogs.
 */
package hu.belnenia.ats_ble.presentation.readersettings

import hu.belnenia.ats_ble.model.Config
import hu.belnenia.ats_ble.presentation.base.IBaseScreen

interface IReaderSettingsActivity: IBaseScreen {

    fun showData(readerName: String, readerInfo: String, config: Config)

    fun showAuthDialog(deviceName: String)

    fun hideAuthDialog()

    fun showSavingDialog()

    fun hideSavingDialog()

    fun showPasswordsNotMatchingDialog()
}
