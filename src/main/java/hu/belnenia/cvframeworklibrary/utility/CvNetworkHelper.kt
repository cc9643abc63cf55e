/*
 * Turns connectivity broadcasts into EventBus events. Each broadcast that arrives while the app is
 * in the foreground checks the active network. It then posts either
 * EventInternetConnectionRestored or the object built for NO_INTERNET_CONNECTION. Its
 * collaborators come from Koin through lazy inject. On construction it registers itself with the
 * shared CvLifecycleObserver for both app events, whose callbacks flip the isAppForeground flag
 * that gates onReceive. A direct call to checkInternet skips that gate.
 */
package hu.belnenia.cvframeworklibrary.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import de.greenrobot.event.EventBus
import hu.belnenia.cvframeworklibrary.communication.event.EventInternetConnectionRestored
import hu.belnenia.cvframeworklibrary.interactor.BackendExceptionBuilder
import org.koin.core.KoinComponent
import org.koin.core.inject

class CvNetworkHelper: BroadcastReceiver(), ICvAppBackgroundObserver, ICvAppForegroundObserver, KoinComponent {

    private val backendExceptionBuilder: BackendExceptionBuilder by inject()
    private val eventBus: EventBus by inject()
    private val context: Context by inject()
    private val cvLifecycleObserver: CvLifecycleObserver by inject()

    private var isAppForeground: Boolean

    /**
     * Every new instance registers itself again, so each one is notified separately. The flag
     * starts true, so broadcasts are handled until the first background event.
     */
    init {
        this.cvLifecycleObserver.registerForAppBackgroundEvent(this)
        this.cvLifecycleObserver.registerForAppForegroundEvent(this)
        this.isAppForeground = true
    }

    /**
     Check if user is connected to the internet or not.
     @return True / False
     */
    fun isNetworkAvailable() : Boolean {
        var networkInfo : NetworkInfo? = null
        // Without the network-state permission this throws SecurityException; it is only logged,
        // networkInfo stays null and the method returns false.
        try {
            networkInfo = (this.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .activeNetworkInfo
        }
        catch(se: SecurityException){
            CvLogger.log("For internet connection observing you have to add these permissions to AndroidManifest:\n" +
                    "<uses-permission android:name=\"android.permission.INTERNET\" />\n" +
                    "<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />")
        }
        return (networkInfo != null && networkInfo.isConnected)
    }

    //----------------------------------------LINSTENERS------------------------------------------//
    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts received in the background are dropped, and returning to the foreground does
        // not trigger a check either.
        if(this.isAppForeground) {
            this.checkInternet()
        }
    }

    //--------------------------------------------------------------------------------------------//
    //-----------------------------------------FUNCTIONS------------------------------------------//

    /**
     * Check internet connection and post the result through EventBus
     */
    fun checkInternet() {
        if (this.isNetworkAvailable()) {
            this.eventBus.post(EventInternetConnectionRestored())
        } else {
            this.eventBus.post(this.backendExceptionBuilder.build(BackendExceptionBuilder.NO_INTERNET_CONNECTION))
        }
    }

    //--------------------------------------------------------------------------------------------//
    //-----------------------------------------LINSTENERS------------------------------------------//

    override fun onMoveToBackground() {
        this.isAppForeground = false
    }

    override fun onMoveToForeground() {
        this.isAppForeground = true
    }
}
