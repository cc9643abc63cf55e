/*
 * Tests three framework helpers. LanguageHelper must store the chosen language and apply it to the
 * app, restarting a given screen. CvNetworkHelper must turn connectivity broadcasts into EventBus
 * events, but only while the app is in the foreground. CvLifecycleObserver must pass lifecycle
 * start and stop on to its registered listeners. tearDown restores the default Locale and stops
 * Koin, so a language change does not carry into other tests.
 */
package hu.belnenia.cvframeworklibrary

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import de.greenrobot.event.EventBus
import hu.belnenia.cvframeworklibrary.communication.event.EventInternetConnectionRestored
import hu.belnenia.cvframeworklibrary.communication.exception.NoInternetConnectionException
import hu.belnenia.cvframeworklibrary.utility.CvLifecycleObserver
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper
import hu.belnenia.cvframeworklibrary.utility.ICvAppBackgroundObserver
import hu.belnenia.cvframeworklibrary.utility.ICvAppForegroundObserver
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LanguageConnectivityLifecycleTest {

    /**
     * Read when the test instance is built, before the test can change the locale.
     */
    private val defaultLocale = Locale.getDefault()
    private val koin get() = GlobalContext.get().koin

    @After
    fun tearDown() {
        Locale.setDefault(defaultLocale)
        stopKoin()
    }

    @Test
    fun languageIsStoredAndAppliedToTheAppAndNewScreens() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val screen = controller.get()

        // Passing the screen makes the helper finish it and start a new instance of the same
        // activity.
        LanguageHelper.changeLanguageRuntime(app, "hu", screen)
        assertEquals("hu", LanguageHelper.getActualLanguage())
        assertEquals("Mégse", app.getString(R.string.cancel))
        assertTrue(screen.isFinishing)
        assertEquals(TestActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        controller.pause().stop().destroy()

        // A screen created after the change must also pick up Hungarian.
        val newScreen = Robolectric.buildActivity(TestActivity::class.java).create().get()
        assertEquals("Mégse", newScreen.getString(R.string.cancel))

        LanguageHelper.changeLanguageRuntime(app, "en")
        // Without a screen argument only the stored language changes; setLocale returns a context
        // that resolves strings in it.
        assertEquals("Cancel", LanguageHelper.setLocale(app).getString(R.string.cancel))
    }

    @Test
    fun networkHelperPostsConnectionRestoredOrNoInternet() {
        val app = RuntimeEnvironment.getApplication()
        val networkHelper = koin.get<CvNetworkHelper>()
        val recorder = EventRecorder()
        EventBus.getDefault().register(recorder)
        val connectivity = Intent(ConnectivityManager.CONNECTIVITY_ACTION)

        // With the default active network, the first broadcast posts the restored event.
        networkHelper.onReceive(app, connectivity)
        // With no active network, the next broadcast must post NoInternetConnectionException with
        // the NO_INTERNET_CONNECTION fault.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        networkHelper.onReceive(app, connectivity)
        // in the background connectivity changes are not checked
        networkHelper.onMoveToBackground()
        networkHelper.onReceive(app, connectivity)
        // Unregistered before the checks, so only the three broadcasts above can have been
        // recorded.
        EventBus.getDefault().unregister(recorder)

        val posted = recorder.events.filter { it is EventInternetConnectionRestored || it is NoInternetConnectionException }
        // Two events in this order: the third broadcast, sent in the background, posted nothing.
        assertEquals(listOf(EventInternetConnectionRestored::class.java, NoInternetConnectionException::class.java), posted.map { it.javaClass })
        assertEquals("NO_INTERNET_CONNECTION", (posted[1] as NoInternetConnectionException).fault)
    }

    @Test
    fun lifecycleObserverNotifiesRegisteredListeners() {
        val observer = koin.get<CvLifecycleObserver>()
        val calls = ArrayList<String>()
        val foreground = object : ICvAppForegroundObserver {
            override fun onMoveToForeground() {
                calls.add("foreground")
            }
        }
        val background = object : ICvAppBackgroundObserver {
            override fun onMoveToBackground() {
                calls.add("background")
            }
        }
        observer.registerForAppForegroundEvent(foreground)
        observer.registerForAppBackgroundEvent(background)
        // the process lifecycle's ON_START / ON_STOP, from a lifecycle of its own
        val process = object : LifecycleOwner {
            // A registry of its own lets the test send ON_START and ON_STOP directly.
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        process.registry.addObserver(observer)

        // ON_START must reach the foreground listener, and ON_STOP the background listener.
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        observer.unregisterFromAppForegroundEvent(foreground)
        observer.unregisterFromAppBackgroundEvent(background)
        // After unregistering, the same events must add no calls.
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)

        assertEquals(listOf("foreground", "background"), calls)
    }
}
