/*
 * Drives the reader settings screen: it loads the selected device and its config, tracks the tag
 * types the user ticks, and turns a save into a queue of device commands. saveClicked compares
 * each field with the current config, queues one command per changed field, counts them in
 * numberOfData and sends the queue. Each acknowledged setting arrives as
 * EventDeviceResponseArrived and raises numberOfSavedData until the two counts match; then the new
 * password is stored, a login runs and the screen closes. A factory reset takes a separate path
 * flagged by resetInProgress, ending on the reset answer, an error or the end of a scan.
 * configureScreen must run before tagClicked or saveClicked, as it fills selectedTags.
 */
package hu.belnenia.ats_ble.presentation.readersettings

import android.os.Handler
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.event.EventCommandSendingDone
import hu.belnenia.ats_ble.event.EventCommandSendingInProgress
import hu.belnenia.ats_ble.event.EventDeviceResponseArrived
import hu.belnenia.ats_ble.event.EventDeviceScanEnded
import hu.belnenia.ats_ble.exception.DeviceNotRespondingException
import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.presentation.base.BasePresenter
import hu.belnenia.ats_ble.presentation.readerlist.IReaderListPresenter
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.utility.CvLogger
import org.koin.core.inject
import hu.belnenia.ats_ble.interactor.IDeviceInteractor
import java.util.Calendar

class ReaderSettingsPresenter: BasePresenter(), IReaderSettingsPresenter {

    private val deviceInteractor: IDeviceInteractor by inject()
    private val readerListPresenter: IReaderListPresenter by inject()
    /**
     * Working copy of the enabled tag types, filled by configureScreen and edited by tagClicked;
     * saveClicked compares it with the config to decide whether tag types are sent.
     */
    override var selectedTags: ArrayList<TagType>? = null

    /**
     * Set by resetClicked so the error and scan-end handlers know that a reset, not a save, is
     * under way.
     */
    private var resetInProgress: Boolean = false
    /**
     * True from saveClicked until nothing needs sending, the passwords differ or a scan ends;
     * while set, command sends do not open the auth dialog.
     */
    private var saveInProgress: Boolean = false
    /**
     * numberOfData counts the commands queued by the current save and numberOfSavedData counts
     * their acknowledgements; for example, with 3 queued changes the save completes on the third
     * acknowledgement.
     */
    private var numberOfData: Int = 0
    private var numberOfSavedData: Int = 0
    /**
     * Held until every acknowledgement arrives, so the installer password is stored only after the
     * device confirmed the whole save.
     */
    private var newPassword: String? = null
    /**
     * Start of the current save, which finishSaving uses to keep the saving dialog up for at least
     * two seconds.
     */
    private var saveTime: Calendar? = null

    override fun configureScreen() {
        super.configureScreen()

        saveInProgress = false
        val selectedDevice = deviceInteractor.selectedDevice!!
        val selectedDeviceConfig = deviceInteractor.selectedDeviceConfig!!

        // Copied into a new list, so tagClicked edits the copy and the config keeps the values to
        // compare against.
        selectedTags = ArrayList(selectedDeviceConfig.enabledTags)
        (screen as? IReaderSettingsActivity)?.showData(
            selectedDevice.showableName,
            selectedDevice.device.address,
            selectedDeviceConfig)
    }

    override fun resetClicked() {
        resetInProgress = true
        screen?.showLoader()

        // The outcome comes back as events: the reset answer, an exception or the end of a scan,
        // each of which closes the screen.
        deviceInteractor.factoryReset(deviceInteractor.selectedDevice!!)
    }

    override fun saveClicked(
        readerName: String?,
        newPassword: String?,
        newPasswordAgain: String?,
        wiegandType: Int) {

        saveInProgress = true

        val selectedDevice = deviceInteractor.selectedDevice!!
        val selectedDeviceConfig = deviceInteractor.selectedDeviceConfig!!
        var needToSendNewName = false
        var needToSendTagType = false
        var needToSendNewPassword = false
        var needToSendWiegandType = false

        // Counters and the pending password are cleared on each save, so values from an earlier
        // save cannot complete this one.
        numberOfSavedData = 0
        numberOfData = 0
        this.newPassword = null
        saveTime = Calendar.getInstance()

        // A password change is requested only when both fields are filled; whether they match is
        // checked later, after the saving dialog opens.
        if (newPassword != null && newPasswordAgain != null) {
            needToSendNewPassword = true
        }

        // The Wiegand type is sent only when it differs from the config and the config value is
        // not 0; for example, a config value of 0 with 26 chosen sends nothing.
        if (wiegandType != selectedDeviceConfig.wiegandType && selectedDeviceConfig.wiegandType != 0) {
            needToSendWiegandType = true
        }

        if (readerName != null && readerName != selectedDevice.device.name) {
            needToSendNewName = true
        }

        if (selectedTags!! != selectedDeviceConfig.enabledTags) {
            needToSendTagType = true
        }

        // With nothing changed the screen stays open and no save is in progress.
        if (!needToSendWiegandType && !needToSendTagType &&
                !needToSendNewPassword && !needToSendNewName) {
            saveInProgress = false
            return
        }

        // Cleared before anything is queued, so commands from an earlier save are not sent again.
        deviceInteractor.resetCommandList()

        (screen as? IReaderSettingsActivity)?.showSavingDialog()

        var allPasswordsMatching = true

        if (needToSendNewPassword) {
            if (newPassword == newPasswordAgain) {
                numberOfData++
                this.newPassword = newPassword
                // Only queued here; every command waits for sendCommandListToDevice at the end.
                deviceInteractor.changePassword(newPassword!!)
            } else {
                // On a mismatch nothing is queued or sent, and the saving dialog that was just
                // opened is closed again.
                allPasswordsMatching = false
                saveInProgress = false
                (screen as? IReaderSettingsActivity)?.hideSavingDialog()
                (screen as? IReaderSettingsActivity)?.showPasswordsNotMatchingDialog()
            }
        }

        if (allPasswordsMatching) {

            if (needToSendWiegandType) {
                numberOfData++
                deviceInteractor.setWiegandType(wiegandType)
            }

            if (needToSendNewName) {
                numberOfData++
                deviceInteractor.changeName(readerName!!)
            }

            if (needToSendTagType) {
                numberOfData++
                deviceInteractor.setTagType(selectedTags!!)
            }

            // One send covers the whole queue, and numberOfData already holds the number of
            // acknowledgements to wait for.
            deviceInteractor.sendCommandListToDevice(selectedDevice)
        }
    }

    override fun tagClicked(isChecked: Boolean, tag: TagType) {
        if (isChecked) {
            // Relies on configureScreen having filled selectedTags; remove drops one matching
            // entry.
            selectedTags!!.add(tag)
        } else {
            selectedTags!!.remove(tag)
        }
    }

    /**
     * Runs only after every queued command has been acknowledged, and saveClicked clears the
     * password of an earlier save, so the stored installer password always matches what the device
     * accepted.
     */
    private fun save() {

        if (newPassword != null) {
            deviceInteractor.setInstallerPassword(deviceInteractor.selectedDevice!!, newPassword!!)
            // Cleared so that a later acknowledgement cannot store the password a second time.
            newPassword = null
        }

        deviceInteractor.login(true, device = deviceInteractor.selectedDevice!!)
    }

    fun onEventMainThread(response: EventDeviceResponseArrived) {
        // Responses that arrive after the screen is gone are ignored.
        if (screen == null) return

        // The factory reset is answered on its own, the others acknowledge a saved setting
        when (response.command) {
            BleCommunicationHelper.CMD_FACTORY_RESET -> {
                (screen as? IReaderSettingsActivity)?.hideAuthDialog()

                readerListPresenter.messageToShow = context.getString(R.string.factory_reset_success)
                screen?.onBackPressed()
            }

            BleCommunicationHelper.CMD_SET_PASSWORD, BleCommunicationHelper.CMD_SET_NAME,
            BleCommunicationHelper.CMD_SET_TAG_TYPE, BleCommunicationHelper.CMD_SET_WIEGAND_TYPE,
            BleCommunicationHelper.CMD_SET_POWER -> {
                // Any of these acknowledgements counts, whichever queued command it answers.
                numberOfSavedData++
                if (numberOfSavedData == numberOfData) {
                    save()
                    finishSaving()
                }
            }

            else -> Unit
        }
    }

    override fun onEventMainThread(exp: MobileAppException) {
        super.onEventMainThread(exp)
        CvLogger.log("reset", "onEventMainThread MobileAppException")

        (screen as? IReaderSettingsActivity)?.hideSavingDialog()

        // An error during a save only hides the saving dialog; during a reset it also leaves the
        // screen.
        if (resetInProgress) {
            resetInProgress = false
            (screen as? IReaderSettingsActivity)?.hideAuthDialog()
            screen?.onBackPressed()
        }
    }

    fun onEventMainThread(response: EventDeviceScanEnded) {
        // A scan ending during a save finishes it even if not every acknowledgement has arrived,
        // and skips save(), so no password is stored.
        if (saveInProgress) {
            saveInProgress = false
            finishSaving()
        }

        if (resetInProgress) {
            resetInProgress = false
            CvLogger.log("reset", "onEventMainThread EventDeviceScanEnded")

            (screen as? IReaderSettingsActivity)?.hideAuthDialog()
            screen?.onBackPressed()
        }
    }

    private fun finishSaving() {
        screen?.hideLoader()

        val now = Calendar.getInstance()
        // Time elapsed since the save started; for example, 500 ms elapsed posts the hide after
        // 1500 ms, so the dialog stays up for two seconds in total.
        val millis = now.timeInMillis - saveTime!!.timeInMillis

        if (millis < 2000L) {
            Handler().postDelayed({
                (screen as? IReaderSettingsActivity)?.hideSavingDialog()
            }, 2000L - millis)
        } else {
            (screen as? IReaderSettingsActivity)?.hideSavingDialog()
        }

        // Handed to the reader list presenter before this screen closes.
        readerListPresenter.messageToShow = context.getString(R.string.save_success)

        (screen as? IReaderSettingsActivity)?.hideAuthDialog()
        screen?.onBackPressed()
    }

    fun onEventMainThread(eventCommandSendingInProgress: EventCommandSendingInProgress) {
        // During a save the saving dialog is already shown, so the auth dialog appears only for
        // sends outside a save.
        if (!saveInProgress) {
            (screen as? IReaderSettingsActivity)?.showAuthDialog(
                eventCommandSendingInProgress.deviceName)
        }
    }

    /**
     * The end of sending and a non-responding device both close the auth dialog.
     */
    fun onEventMainThread(eventCommandSendingDone: EventCommandSendingDone) {
        (screen as? IReaderSettingsActivity)?.hideAuthDialog()
    }

    fun onEventMainThread(event: DeviceNotRespondingException) {
        (screen as? IReaderSettingsActivity)?.hideAuthDialog()
    }
}
