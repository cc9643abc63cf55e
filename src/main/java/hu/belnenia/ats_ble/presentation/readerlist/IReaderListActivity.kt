package hu.belnenia.ats_ble.presentation.readerlist

import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.presentation.base.IBaseScreen

/**
 * Screen operations for the reader list: refreshing and reordering the shown scanned devices,
 * prompting for Bluetooth, GPS and permissions, and showing or hiding an authentication dialog.
 */
interface IReaderListActivity : IBaseScreen {
    fun refreshList(isListNotEmpty: Boolean, showableList: ArrayList<ScannedDevice>)
    fun moveItemTo(currentPosition: Int, targetPosition: Int)
    fun showBluetoothPopUp()
    fun showGpsPopup()
    fun CheckGpsStatus(): Boolean
    fun checkLocationAndPhoneStatePermission()
    fun showNotAvailableBluetoothDialog()
    fun hideAuthDialog()
    fun showAuthDialog(title: String, isIdenty: Boolean)
}
