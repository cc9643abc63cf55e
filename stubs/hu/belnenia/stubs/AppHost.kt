// The host's part of the start: Robolectric stands in for the phone. It gives the app what a
// user's phone has (Bluetooth on, location on, the permissions granted, the keystore stand-in),
// starts the launcher activity and prints each screen it reaches: the activity's name and the
// texts visible on it. -Drole=admin starts it in the admin role (Globals.ROLE).
package hu.belnenia.stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.presentation.splash.SplashActivity
import hu.belnenia.ats_ble.utility.Globals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {

    companion object {
        private val permissions = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACTIVITY_RECOGNITION",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
        )

        /** What a user's phone has before the app starts. */
        fun preparePhone(role: Role) {
            Globals.ROLE = role
            AndroidKeyStoreStandIn.install()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*permissions)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }

        /** Starts the activity an intent names, as Android would, and returns it resumed. */
        fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
            val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
            return controller.setup().get().also { idle() }
        }

        /** Runs what is due on the main looper, after moving the clock by [millis]. */
        fun idle(millis: Long = 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        }

        /** The visible texts of the activity's window, in layout order. */
        fun visibleTexts(activity: Activity): List<String> =
            mutableListOf<String>().also { collect(activity.window.decorView, it) }

        private fun collect(view: View, texts: MutableList<String>) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
        }

        fun printScreen(activity: Activity) {
            println("== ${activity.javaClass.simpleName}")
            visibleTexts(activity).forEach { println("   $it") }
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun start() {
        preparePhone(if (System.getProperty("role") == "admin") Role.ADMIN else Role.USER)
        println("== role: ${Globals.ROLE}")
        val splash = open(SplashActivity::class.java)
        printScreen(splash)
        idle(2000)
        val next = shadowOf(splash).nextStartedActivity
        val screen = open(Class.forName(next.component!!.className) as Class<Activity>, next)
        printScreen(screen)
    }
}
