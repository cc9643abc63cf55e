// The host's phone: Robolectric stands in for it. It gives the app what a user's phone has
// (Bluetooth and location on, the permissions granted as a user grants them, the keystore
// stand-in), starts activities and services the way Android does when the app asks for them, lets time pass
// (the Robolectric clock and the real one together, since the app also reads the wall clock and
// works on background threads), and taps, types and reads the screen as a user does.
package hu.belnenia.stubs

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import de.greenrobot.event.EventBus
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.service.DetectedActivitiesIntentService
import hu.belnenia.ats_ble.presentation.splash.SplashActivity
import hu.belnenia.ats_ble.utility.Globals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class Phone(role: Role = Role.USER) {

    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    val services = mutableListOf<ServiceController<out Service>>()
    /** Intents the app handed to other apps (the browser, say). */
    val elsewhere = mutableListOf<Intent>()
    val top: Activity get() = stack.last().get()

    init {
        Globals.ROLE = role
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(*PERMISSIONS)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    /** Taps the launcher icon. */
    fun launch(): Phone = open(Intent(app, SplashActivity::class.java))

    /** Starts the activity the intent names, as Android does for a declared activity. */
    fun open(intent: Intent): Phone {
        stack.lastOrNull()?.pause()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.addLast(Robolectric.buildActivity(cls, intent).setup())
        stack.getOrNull(stack.size - 2)?.let { below ->
            below.stop()
            if (below.get().isFinishing) stack.remove(below.destroy())
        }
        return settle()
    }

    /**
     * Lets [millis] pass in steps of 50 ms, on the Robolectric clock and the real one, then
     * follows what the app asked for: a started activity comes to the front, a finished one
     * goes and the one below it comes back.
     */
    fun settle(millis: Long = 0): Phone {
        var left = millis
        do {
            val step = minOf(left, 50L)
            Thread.sleep(step + 5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            follow()
        } while (left > 0)
        return this
    }

    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val running = services.firstOrNull { it.get().javaClass == cls }
                ?: Robolectric.buildService(cls, intent).create().also { services.add(it) }
            // The start id is the count of distinct services started, so repeated starts of one
            // service share an id. Android gives every start a new, increasing id.
            running.withIntent(intent).startCommand(0, services.size)
        }
        while (stack.isNotEmpty()) {
            val next = shadowOf(top).nextStartedActivity
            if (next != null && next.component?.packageName == app.packageName) {
                open(next)
            } else if (next != null) {
                // Intents for other packages are only recorded here. The app is not paused,
                // whereas on Android the other app's activity would cover it.
                elsewhere.add(next)
            } else if (top.isFinishing) {
                val gone = stack.removeLast()
                // Here the activity below resumes before the finished one pauses. Android pauses
                // the finished activity first, then resumes the one below, then stops and destroys
                // the finished one.
                stack.lastOrNull()?.restart()?.resume()
                gone.pause().stop().destroy()
                shadowOf(Looper.getMainLooper()).idle()
            } else return
        }
    }

    /** Switches Bluetooth on or off; the adapter announces its new state as Android does. */
    fun bluetooth(on: Boolean): Phone {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
        // Only the final state is announced here, without EXTRA_PREVIOUS_STATE or the TURNING_ON
        // and TURNING_OFF broadcasts Android sends first.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        return settle()
    }

    /** Switches location on (GPS) or off (all providers) and announces the change as Android does. */
    fun location(on: Boolean): Phone {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        // Network location stays off even when location is switched on, so only the GPS provider
        // ever reports enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        return settle()
    }

    /**
     * Delivers a broadcast to the receivers the app's manifest (src/main, the real one) declares
     * for its action, built on delivery as Android builds them.
     */
    fun broadcast(intent: Intent): Phone {
        // Only receivers declared in the manifest get the broadcast here. Android also delivers it
        // to receivers the app registers at run time.
        val manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File("src/main/AndroidManifest.xml"))
        val receivers = manifest.getElementsByTagName("receiver")
        for (i in 0 until receivers.length) {
            val receiver = receivers.item(i) as Element
            val actions = receiver.getElementsByTagName("action")
            if ((0 until actions.length).none { (actions.item(it) as Element).getAttribute("android:name") == intent.action }) continue
            val name = receiver.getAttribute("android:name").let { if (it.startsWith(".")) app.packageName + it else it }
            (Class.forName(name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
        return settle()
    }

    /**
     * Taps the phone [count] times (up to 3) while it is held upright (y along gravity) or lies
     * flat: 260 accelerometer samples about 2 ms apart, with a z peak of [strength] every 80.
     */
    fun taps(count: Int, strength: Float = 1.5f, upright: Boolean = true): Phone {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The sensor keeps reporting after the last knock, so the app's detector (which runs at
        // most every 100 ms) sees all of them
        for (i in 0 until 340) {
            val z = if (i % 80 == 60 && i / 80 < count) strength else (i % 3) / 10f
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0f, if (upright) 9.8f else 0.3f, z)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            Thread.sleep(2)
        }
        return settle()
    }

    /**
     * Play services' answer to the app's activity-recognition request: the detected activity
     * (DetectedActivity.WALKING, STILL...) sent through the PendingIntent the app registered.
     */
    fun detected(type: Int): Phone {
        val result = ActivityRecognitionResult(listOf(DetectedActivity(type, 90)), System.currentTimeMillis(), SystemClock.elapsedRealtime())
        activityUpdates()!!.send(app, 0, Intent().putExtra(
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result)))
        return settle(300)
    }

    /** The PendingIntent the app asked activity updates for, if it did. */
    fun activityUpdates(): PendingIntent? = PendingIntent.getService(app, 1,
        Intent(app, DetectedActivitiesIntentService::class.java), PendingIntent.FLAG_NO_CREATE)

    /** Answers the permission request on screen, as the user does. */
    fun answerPermission(grant: Boolean): Phone {
        val request = shadowOf(top).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The system's permission screen covers the activity, then answers through its result
        // dispatch before the activity resumes
        stack.last().pause()
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(top, request.requestCode, data)
        stack.last().resume()
        return settle()
    }

    /** The back key: a showing dialog gets it first (it closes if it is cancelable). */
    fun back(): Phone {
        dialog()?.onBackPressed() ?: top.onBackPressed()
        return settle()
    }

    /** Taps the view that shows [text] (in the front dialog if one is showing), or its clickable parent. */
    fun tap(text: String): Phone {
        var view: View? = find(root()) { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" on screen: ${screen()}")
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        return settle()
    }

    /** Taps the view with id [id], inside the list row that shows [rowText] when given. */
    fun tapId(id: String, rowText: String? = null): Phone {
        var view: View? = view(id, rowText)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        return settle()
    }

    fun longPress(text: String): Phone {
        find(root()) { it is TextView && it.text.toString() == text }!!.performLongClick()
        return settle()
    }

    fun type(id: String, text: String): Phone {
        (view(id) as? EditText ?: find(view(id)) { it is EditText } as EditText).setText(text)
        return settle()
    }

    fun view(id: String, rowText: String? = null): View {
        val resId = app.resources.getIdentifier(id, "id", app.packageName)
        val scope = if (rowText == null) root() else rowOf(rowText)
        return find(scope) { it.id == resId } ?: throw AssertionError("no $id on screen: ${screen()}")
    }

    private fun rowOf(text: String): View {
        var view: View = find(root()) { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("no \"$text\" on screen: ${screen()}")
        while (view.parent !is androidx.recyclerview.widget.RecyclerView) view = view.parent as View
        return view
    }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: top.window.decorView

    /** What the user sees: the front activity's texts, a showing dialog's and the last toast. */
    fun screen(): List<String> {
        val texts = mutableListOf<String>()
        collect(top.window.decorView, texts)
        dialog()?.let { texts.add("[dialog]"); collect(it.window!!.decorView, texts) }
        ShadowToast.getTextOfLatestToast()?.let { texts.add("[toast] $it") }
        return texts
    }

    fun print(): Phone {
        println("== ${top.javaClass.simpleName}")
        screen().forEach { println("   $it") }
        return this
    }

    /**
     * Switches the phone off, as the end of the app's process: the readers stop, pending UI
     * timers and background work end, the event bus (a static the next test's app would share)
     * forgets its subscribers and lets through, to no one, what the background work posted for the
     * main thread (a post the next test's looper reset dropped would stop its main-thread delivery
     * for good), then Koin stops.
     */
    fun close() {
        ReaderStandIn.reset()
        settle(600)
        val executor = GlobalContext.get().koin.get<ExecutorService>()
        executor.shutdown()
        executor.awaitTermination(10, TimeUnit.SECONDS)
        val bus = EventBus.getDefault()
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        (subscribers.get(bus) as Map<*, *>).keys.toList().forEach { bus.unregister(it) }
        bus.removeAllStickyEvents()
        shadowOf(Looper.getMainLooper()).idle()
        stopKoin()
    }

    companion object {
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.ACTIVITY_RECOGNITION",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"
        )

        private fun find(view: View, match: (View) -> Boolean): View? {
            if (!view.isShown) return null
            if (match(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
            return null
        }

        /** Texts, and the images' resource names in brackets. */
        private fun collect(view: View, texts: MutableList<String>) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ImageView && view.drawable != null) {
                val resId = shadowOf(view.drawable).createdFromResId
                if (resId > 0) texts.add("[" + view.resources.getResourceEntryName(resId) + "]")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
        }
    }
}
