package hu.belnenia.ats_ble.communication

import android.Manifest
import android.bluetooth.le.ScanResult

import androidx.annotation.RequiresPermission

import hu.belnenia.ats_ble.model.ScannedDevice

import java.util.Date

class ScanCallback(
    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    val function: (ScannedDevice) -> Unit
    ) : android.bluetooth.le.ScanCallback() {

    /**
     * Builds a ScannedDevice from every result that advertises a service and timestamps it with
     * the time of receipt; a result without a name gets an empty one.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)
        result?.let {
            function.invoke(
                ScannedDevice(
                    showableName = it.scanRecord?.deviceName.orEmpty().removeSuffix("\u0002").trim(),
                    rssi = it.rssi,
                    device = it.device,
                    scanTime = Date(),
                    txLevel = it.scanRecord?.txPowerLevel ?: 0,
                    atsServiceUUID = it.scanRecord?.serviceUuids?.firstOrNull()?.toString() ?: return
                )
            )
        }
    }
}
