/*
 * Operations for the reader list: they expose the filtered scanned devices and a restart-screen
 * flag, and restart scanning. They also handle actions on one device: searching, opening its
 * settings with a password, identifying it, and adding it to or removing it from favorites at a
 * list position.
 */
package hu.belnenia.ats_ble.presentation.readerlist

import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.presentation.base.IBasePresenter
import java.util.LinkedList

interface IReaderListPresenter : IBasePresenter {
    fun getFilteredDeviceList(): LinkedList<ScannedDevice>?
    fun isNeedToRestartScreen(): Boolean
    fun restartScan()
    fun setNeedToRestartScreen(needToRestartScreen: Boolean)
    fun logSettings()
    fun searchReadersClicked(device: ScannedDevice)
    fun readerSettingsClicked(device: ScannedDevice, password: String)
    fun identify(device: ScannedDevice)
    fun lastSavedReaderSettingsAuthPassword(device: ScannedDevice): String?
    fun addDeviceToFavorites(device: ScannedDevice, position: Int)
    fun removeDeviceFromFavorites(device: ScannedDevice, position: Int)
}
