package hu.belnenia.ats_ble.communication

import android.Manifest
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

import hu.belnenia.ats_ble.model.ScannedDevice

/**
 * Az interface amellyel közvetlenül dolgozik a szolgáltatás/appok
 */
interface IBleCommunicationHelper {

    /**
     * BleScannerSettings
     * ScanSetting
     * És ezek alapján elindítjuk a Scant, miközben a hívó function kapja meg a találatokat
     * @param function A function amelybe belekérünk minden megtalált, jelenleg csak az ATS kütyüket keressük eszközt
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun startScan(function: (ScannedDevice) -> Unit)

    /**
     * Leállítjuk a scant - A megadott function nem kapja meg a ScannedDevice -t ezek után
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    fun stopScan(needStopAlwaysScan: Boolean)

    /**
     * Meg lehet vele tudni li fut e jelenleg
     */
    fun scanIsRunning(): Boolean

    /**
     * Elküldi a parancs sort
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun sendCommands(device: ScannedDevice, commands: List<ByteArray>, isNeedToEncrypt: Boolean)


}
