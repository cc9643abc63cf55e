/*
 * Drives the settings screen: on configureScreen it shows a card number computed from the device's
 * MAC address, fills in the selected language and calibration distance if they are still unset,
 * and pushes the stored settings model to the screen. User changes go straight to the settings or
 * device interactor, with language and calibration saved only when they differ from the current
 * selection. A language change raises a flag that backPressed hands to the reader list presenter
 * and then clears, so that screen knows whether to restart.
 */
package hu.belnenia.ats_ble.presentation.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import hu.belnenia.ats_ble.interactor.ISettingsInteractor
import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.model.Language
import hu.belnenia.ats_ble.presentation.base.BasePresenter
import hu.belnenia.ats_ble.presentation.readerlist.IReaderListPresenter
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper

import org.koin.core.inject

import hu.belnenia.ats_ble.interactor.DeviceInteractor
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

class SettingsPresenter: BasePresenter(), ISettingsPresenter {

    private val settingInteractor: ISettingsInteractor by inject()
    private val deviceInteractor: IDeviceInteractor by inject()
    private val readerListPresenter: IReaderListPresenter by inject()

    /**
     * Both this and the calibration distance stay null until configureScreen first fills them, and
     * later configureScreen calls keep whatever the user has chosen since.
     */
    override var selectedLanguage: Language? = null

    override var selectedCalibrationDistance: CalibrationDistance? = null

    override var calibrationUnsaved = false

    /**
     * Set by saveLanguage and consumed and cleared by backPressed.
     */
    var langugaeHasChanged = false

    override fun configureScreen() {
        super.configureScreen()

        // The card number is derived from the last four bytes of the MAC address
        val mac = deviceInteractor.getMacAddress()
        (screen as? ISettingsActivity)?.showCardNumber(DeviceInteractor.convertByteArrayToInt(mac.copyOfRange(mac.size - 4, mac.size)).toString())

        if (selectedLanguage == null) {
            try {
                // The upper-cased language code must equal a Language constant name; a code such
                // as "xx" with no constant makes valueOf throw, so EN is used.
                selectedLanguage = Language.valueOf(LanguageHelper.getActualLanguage().toUpperCase())
            } catch (ex: IllegalArgumentException) {
                selectedLanguage = Language.EN
            }
        }

        if (selectedCalibrationDistance == null) {
            selectedCalibrationDistance = settingInteractor.getSelectedCalibrationDistance()
        }
        (screen as? ISettingsActivity)?.showContent(settingInteractor.loadSettingsModel(), deviceInteractor.getMacAddress())
    }

    override fun saveTapTresholdValue(value: Int) {
        deviceInteractor.saveTapTapValue(value)
    }

    override fun copyToClipBoardCardNumber() {
        val mac = deviceInteractor.getMacAddress()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", DeviceInteractor.convertByteArrayToInt(mac.copyOfRange(mac.size - 4, mac.size)).toString())
        clipboard.setPrimaryClip(clip)
    }

    override fun saveGestureMode(value: Boolean) {
        settingInteractor.saveGestureMode(value)
    }

    override fun savePresenterMode(value: Boolean) {
        settingInteractor.savePresenterMode(value)
    }

    override fun saveLanguage(applicationContext: Context, language: Language?) {
        // Re-selecting the current language does nothing, so there is no runtime switch, no save
        // and no restart flag.
        if (language != null && language != selectedLanguage) {
            langugaeHasChanged = true

            // The screen must be a SettingsActivity here, or the cast throws.
            LanguageHelper.changeLanguageRuntime(applicationContext, language.name, screen as SettingsActivity)

            selectedLanguage = language
            settingInteractor.saveSelectedLanguage(selectedLanguage)
        }
    }

    override fun saveCalibrationDistance(calibrationDistance: CalibrationDistance?) {
        if (calibrationDistance != null && calibrationDistance != selectedCalibrationDistance) {
            selectedCalibrationDistance = calibrationDistance
            settingInteractor.saveSelectedCalibrationDistance(selectedCalibrationDistance)
        }
    }

    override fun backPressed() {
        readerListPresenter.setNeedToRestartScreen(langugaeHasChanged)
        // Cleared after handing it over, so a later back press with no new language change does
        // not request a restart again.
        langugaeHasChanged = false
    }
}
