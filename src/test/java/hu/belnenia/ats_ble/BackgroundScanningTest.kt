/*
 * Runs the app on a Phone and checks when the foreground service runs and whether BLE scanning is
 * on. It covers Bluetooth and location being toggled, the service being destroyed,
 * activity-recognition updates, and boot for each role. Scanning is read from the Koin-held
 * IBleCommunicationHelper, so each check sees the app's own instance.
 */
package hu.belnenia.ats_ble

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.location.DetectedActivity
import hu.belnenia.ats_ble.communication.IBleCommunicationHelper
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.service.AppForegroundService
import hu.belnenia.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 15-17: the foreground service, activity recognition and the start at boot. */
@RunWith(RobolectricTestRunner::class)
class BackgroundScanningTest {

    private lateinit var phone: Phone

    @After
    fun tearDown() = phone.close()

    private fun scanning() = GlobalContext.get().koin.get<IBleCommunicationHelper>().scanIsRunning()

    @Test
    fun serviceScansWhileBluetoothAndLocationAreOnAndComesBack() {
        phone = Phone().launch().settle(2500)
        // Settling 2.5 s after launch leaves exactly one service running.
        val service = phone.services.single().get()
        assertTrue(service is AppForegroundService)
        val notifications = shadowOf(phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(phone.app.getString(R.string.search_for_devices),
            shadowOf(service).lastForegroundNotification.extras.getString("android.text"))
        assertEquals(1, notifications.notificationChannels.size)
        assertNotNull(phone.activityUpdates())
        assertTrue(scanning())

        // Each toggle is applied first and scanning is read after it through let. Switching off
        // must stop the scan and switching on must restart it, with no settle in between.
        assertFalse(phone.bluetooth(false).let { scanning() })
        assertTrue(phone.bluetooth(true).let { scanning() })
        assertFalse(phone.location(false).let { scanning() })
        assertTrue(phone.location(true).let { scanning() })

        // Destroying the only service and then settling must bring up a different instance that
        // scans again.
        phone.services.removeAt(0).destroy()
        phone.settle()
        assertNotSame(service, phone.services.single().get())
        assertTrue(scanning())
    }

    @Test
    fun walkingStartsScanningAndStandingStillStopsItAfterFifteenMinutes() {
        phone = Phone().launch().settle(2500)
        phone.detected(DetectedActivity.STILL)
        // Fourteen idle minutes after STILL leave the scan on. The fifteenth minute stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertTrue(scanning())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(scanning())
        phone.detected(DetectedActivity.WALKING)
        assertTrue(scanning())
    }

    @Test
    fun bootStartsTheServiceForUsersOnly() {
        // A boot in admin role starts no service. A boot in user role starts AppForegroundService,
        // which scans.
        phone = Phone(Role.ADMIN).broadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).settle(200)
        assertEquals(0, phone.services.size)
        phone = Phone().broadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).settle(200)
        assertTrue(phone.services.single().get() is AppForegroundService)
        assertTrue(scanning())
    }
}
