/*
 * Presenter for the reader list screen. configureScreen either restarts the screen or rebuilds the
 * device list and checks Bluetooth, permissions and GPS. User actions go to the device interactor,
 * and results come back as event-bus events handled by the onEventMainThread overloads. Those
 * handlers clear the shared flags isSearchFunctionLocked, isIdentifyProgress and adminOpen and
 * hide dialogs. Events only arrive between attachScreen, which registers on the bus, and
 * detachScreen, which unregisters.
 */
package hu.belnenia.ats_ble.presentation.readerlist

import android.bluetooth.BluetoothAdapter
import android.os.Build

import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.event.EventCommandSendingDone
import hu.belnenia.ats_ble.event.EventCommandSendingInProgress
import hu.belnenia.ats_ble.event.EventDeviceResponseArrived
import hu.belnenia.ats_ble.event.EventDeviceScanEnded
import hu.belnenia.ats_ble.event.EventGetDeviceConfigurationSuccess
import hu.belnenia.ats_ble.exception.DeviceNotRespondingException
import hu.belnenia.ats_ble.interactor.ISettingsInteractor
import hu.belnenia.ats_ble.interactor.IdentifyType
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.presentation.base.BasePresenter
import hu.belnenia.ats_ble.presentation.readersettings.ReaderSettingsActivity
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.presentation.base.ICvScreen

import java.util.LinkedList

import org.koin.core.inject

import hu.belnenia.ats_ble.interactor.IDeviceInteractor

class ReaderListPresenter : BasePresenter(), IReaderListPresenter {

    /**
     * Read by configureScreen: when true, the next configure restarts the screen instead of
     * rebuilding the list, and the flag goes back to false.
     */
    private var isNeedToRestartScreen = false
    /**
     * True from identify() until a CMD_IDENTIFY response or a MobileAppException. While true,
     * sending-in-progress events open no auth dialog, because identify already shows one.
     */
    private var isIdentifyProgress = false
    /**
     * True while a configuration fetch for reader settings is pending, cleared on success or on
     * MobileAppException. Like isIdentifyProgress, it stops sending-in-progress events from
     * opening the auth dialog.
     */
    private var adminOpen = false
    private var isSearchFunctionLocked = false

    private val deviceInteractor: IDeviceInteractor by inject()
    private val settingsInteractor: ISettingsInteractor by inject()

    override fun isNeedToRestartScreen(): Boolean = isNeedToRestartScreen
    override fun setNeedToRestartScreen(isNeedToRestartScreen: Boolean) {
        this.isNeedToRestartScreen = isNeedToRestartScreen
    }

    fun isIdentifyProgress(): Boolean {
        return isIdentifyProgress
    }

    fun setIdentifyProgress(isIdentifyProgress: Boolean) {
        this.isIdentifyProgress = isIdentifyProgress
    }

    fun getAdminOpen(): Boolean {
        return adminOpen
    }

    fun setAdminOpen(adminOpen: Boolean) {
        this.adminOpen = adminOpen
    }

    override fun getFilteredDeviceList(): LinkedList<ScannedDevice> {
        return deviceInteractor.getFilteredDevices()
    }

    override fun configureScreen() {
        super.configureScreen()

        // A restart ends configuration here, so the list refresh and Bluetooth checks run only on
        // the non-restart path.
        if (isNeedToRestartScreen()) {
            screen?.restart()
            setNeedToRestartScreen(false)
        } else {
            refreshDeviceList()
            // If Bluetooth is missing or off, a dialog is already shown and the scan, permission
            // and GPS steps are skipped.
            if (!checkBluetooth()) return
            restartScan()
            (screen as? IReaderListActivity)?.checkLocationAndPhoneStatePermission()
            // The GPS status check only runs on API 28 (P) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) if (!(screen as? IReaderListActivity)?.CheckGpsStatus()!!) (screen as? IReaderListActivity)?.showGpsPopup()
        }
    }

    private fun checkBluetooth(): Boolean {
        // A null adapter means the device has no Bluetooth at all, while a present but disabled
        // adapter gets the enable popup instead.
        val mBluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        when {
            mBluetoothAdapter == null -> {
                (screen as? IReaderListActivity)?.showNotAvailableBluetoothDialog()
                return false
            }
            !mBluetoothAdapter.isEnabled -> {
                (screen as? IReaderListActivity)?.showBluetoothPopUp()
                return false
            }
            else -> return true
        }
    }

    override fun restartScan() {
    }

    override fun lastSavedReaderSettingsAuthPassword(device: ScannedDevice): String? = deviceInteractor.getInstallerPassword(device)

    override fun searchReadersClicked(device: ScannedDevice) {
        // Only one search may be in flight; the lock is released by a CMD_IDENTIFY or CMD_SEARCH
        // response or by a MobileAppException.
        if (isSearchFunctionLocked.not()) {
            deviceInteractor.search(device)
            isSearchFunctionLocked = true
        }
    }

    override fun readerSettingsClicked(device: ScannedDevice, password: String) {
        // Set before the request so the sending-in-progress event for this command does not open
        // the auth dialog; the loader is hidden when a device response arrives.
        adminOpen = true
        screen?.showLoader()
        deviceInteractor.getConfiguration(device, password)
    }

    override fun addDeviceToFavorites(device: ScannedDevice, position: Int) {
        device.isFavourite = true
        // The passed device may be a different object from the one in the filtered list, so both
        // are flagged. Entries are matched by address with whitespace trimmed, and if nothing
        // matches, only the passed object changes.
        getFilteredDeviceList().firstOrNull { it.device.address.trim() == device.device.address.trim() }?.isFavourite = true
        deviceInteractor.addFavoriteDevice(device.device.address)
        refreshDeviceList()
    }

    override fun removeDeviceFromFavorites(device: ScannedDevice, position: Int) {
        device.isFavourite = false
        getFilteredDeviceList().firstOrNull { it.device.address.trim() == device.device.address.trim() }?.isFavourite = false
        deviceInteractor.removeFavoriteDevice(device.device.address)
        refreshDeviceList()
    }

    override fun identify(device: ScannedDevice) {
        isIdentifyProgress = true
        (screen as? IReaderListActivity)?.showAuthDialog(device.device.name, true)
        // The auth dialog is opened here with true, and isIdentifyProgress keeps the in-progress
        // event from opening it again.
        deviceInteractor.identify(device, IdentifyType.SELECT_MANUAL)
    }

    /**
     * Favourites come first, and each group is sorted by RSSI, strongest first. For example,
     * favourites A(-70) and B(-50) and non-favourite C(-40) give B, A, C, so C comes last although
     * its signal is strongest. The first argument to refreshList tells the screen whether any
     * device exists.
     */
    private fun refreshDeviceList() {
        val favoriteList = getFilteredDeviceList().filter { it.isFavourite }
        val units = getFilteredDeviceList().filter { it.isFavourite.not() }
        val sortedFavoriteList = favoriteList.sortedByDescending { it.rssi }
        val sortedUnitsList = units.sortedByDescending { it.rssi }
        val deviceList = ArrayList<ScannedDevice>()
        deviceList.addAll(sortedFavoriteList)
        deviceList.addAll(sortedUnitsList)
        (screen as? IReaderListActivity)?.refreshList(getFilteredDeviceList().isNotEmpty(), deviceList)
    }

    private fun diffList(deviceList: List<ScannedDevice>): Boolean {
        return deviceList.size != getFilteredDeviceList().size || deviceList.withIndex().any { (i, device) -> !(device.device.name == getFilteredDeviceList()[i].device.name && device.isFavourite == getFilteredDeviceList()[i].isFavourite) }
    }

    fun onEventMainThread(deviceEvent: EventDeviceScanEnded) {
        refreshDeviceList()
    }

    fun onEventMainThread(eventCommandSendingInProgress: EventCommandSendingInProgress) {
        // The auth dialog appears only for commands not started by identify or reader settings,
        // for example one sent by a search.
        if (!isIdentifyProgress && !adminOpen)
            eventCommandSendingInProgress.let {
                (screen as? IReaderListActivity)?.showAuthDialog(it.deviceName, false)
            }
    }

    fun onEventMainThread(eventCommandSendingDone: EventCommandSendingDone) {
        (screen as? IReaderListActivity)?.hideAuthDialog()
    }

    fun onEventMainThread(response: EventDeviceResponseArrived) {
        // Without a screen the response is ignored, so the flags below stay as they are.
        if (screen == null) return
        screen?.hideLoader()
        when (response.command) {
            // A CMD_IDENTIFY response ends both a search and an identify, so it clears the search
            // lock and the identify flag and closes the auth dialog; CMD_SEARCH only releases the
            // search lock.
            BleCommunicationHelper.CMD_IDENTIFY -> (screen as IReaderListActivity).hideAuthDialog().also {
                isSearchFunctionLocked = false
                isIdentifyProgress = false
            }
            BleCommunicationHelper.CMD_SEARCH -> {
                isSearchFunctionLocked = false
            }
        }
    }

    fun onEventMainThread(response: EventGetDeviceConfigurationSuccess) {
        // The configuration is stored in the interactor and adminOpen is cleared before moving to
        // ReaderSettingsActivity.
        deviceInteractor.selectedDeviceConfig = response.config
        adminOpen = false
        screen?.navigate(ReaderSettingsActivity::class.java)
    }

    fun onEventMainThread(event: DeviceNotRespondingException) {
        (screen as? IReaderListActivity)?.hideAuthDialog()
    }

    override fun onEventMainThread(exp: MobileAppException) {
        // Any failure resets all three flags, so a failed command neither keeps search locked nor
        // keeps suppressing the auth dialog; the base class then handles the exception.
        isSearchFunctionLocked = false
        isIdentifyProgress = false
        adminOpen = false
        (screen as? IReaderListActivity)?.hideAuthDialog()
        super.onEventMainThread(exp)
    }

    override fun attachScreen(cvScreen: ICvScreen, isAppCameFromBackground: Boolean) {
        super.attachScreen(cvScreen, isAppCameFromBackground)
        // The isRegistered check avoids registering the same presenter twice when attachScreen
        // runs again without a detach.
        if (eventBus.isRegistered(this).not())
            eventBus.register(this)
    }

    override fun detachScreen() {
        super.detachScreen()
        if (eventBus.isRegistered(this))
            eventBus.unregister(this)
    }

    override fun logSettings() {
        settingsInteractor.logSettings()
    }
}
