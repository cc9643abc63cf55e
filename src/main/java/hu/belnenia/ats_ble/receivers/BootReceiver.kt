/*
 * On device boot, unless the app runs in the admin role, logs the event, starts the app's
 * foreground service and restarts scanning through the device interactor.
 */
package hu.belnenia.ats_ble.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.service.AppForegroundService
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.ats_ble.utility.ILogWriter
import org.koin.core.KoinComponent
import org.koin.core.inject
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

class BootReceiver : BroadcastReceiver(), KoinComponent {
    private val TAG : String = BootReceiver::class.java.simpleName
    /**
     * Resolved lazily through Koin on first use.
     */
    private val logWriter: ILogWriter by inject()
    private val deviceInteractor: IDeviceInteractor by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        if (Globals.ROLE != Role.ADMIN) {
            // A null intent or action never matches the boot action, so the broadcast is ignored.
            val action = intent?.action ?: ""
            if (action == Intent.ACTION_BOOT_COMPLETED) {
                logWriter.addToLog(TAG, "BOOT RECEIVER -- ON_COMPLETED")

                val serviceIntent = Intent(context, AppForegroundService::class.java)
                // From Android O, services started from the background must use
                // startForegroundService; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context!!.startForegroundService(serviceIntent)
                } else {
                    context!!.startService(serviceIntent)
                }

                // Requested after the service start call on both API paths.
                deviceInteractor.reStartScan()
            }
        }
    }

}
