package hu.belnenia.cvframeworklibrary.utility

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity

/**
 * Keeps foreground and background listeners in separate lists created lazily on first
 * registration; both lifecycle callbacks do nothing while the matching list is still null.
 */
open class CvLifecycleObserver : LifecycleObserver {

    private var registeredListenersForForeground : ArrayList<ICvAppForegroundObserver>? = null
    private var registeredListenersForBackground : ArrayList<ICvAppBackgroundObserver>? = null
    /**
     * Derived on every read as a fresh copy of the foreground listeners that are CvActivity
     * instances, so changing the returned list never alters registrations.
     */
    private val runningActivities: ArrayList<CvActivity>
        get() = if(this.registeredListenersForForeground == null) ArrayList() else ArrayList(registeredListenersForForeground!!.filterIsInstance<CvActivity>())

    var lastOpenedActivity: CvActivity? = null

    //----------------------------------------LINSTENERS------------------------------------------//

    /**
     * App going to foreground: notifies the registered foreground listeners
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Listeners are called in registration order; a listener registered twice is notified
        // twice, because add never checks for duplicates. A copy is walked: a listener may register
        // another one meanwhile (a presenter's first CvNetworkHelper does).
        this.registeredListenersForForeground?.toList()?.forEach {
            it.onMoveToForeground()
        }
    }

    /**
     * App goes to background: notifies the registered background listeners
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        this.registeredListenersForBackground?.forEach {
            it.onMoveToBackground()
        } }

    //-------------------------------------------------------------------------------------------//
    //------------------------------------REGISTER FUNCTIONS-------------------------------------//

    /**
    Register to observe app background event
     */
    fun registerForAppBackgroundEvent(listener: ICvAppBackgroundObserver) {
        if (this.registeredListenersForBackground == null) {
            this.registeredListenersForBackground = ArrayList()
        }
        // Duplicates are allowed here, so each registration needs its own unregister call to be
        // fully removed.
        this.registeredListenersForBackground!!.add(listener)
    }

    /**
    Register to observe app foreground event
     */
    fun registerForAppForegroundEvent(listener: ICvAppForegroundObserver) {
        if (this.registeredListenersForForeground == null) {
            this.registeredListenersForForeground = ArrayList()
        }
        this.registeredListenersForForeground!!.add(listener)
    }

    /**
     * Unregister from app events: removes the first listener whose class has the same simple name
     * @param listener Listener object to unregister
     */
    fun unregisterFromAppBackgroundEvent(listener: ICvAppBackgroundObserver) {
        // Matching uses the class simple name, not identity, so any instance of a same-named class
        // removes the first match, which may be a different object than the one passed.
        val item: ICvAppBackgroundObserver? = this.registeredListenersForBackground?.find { it.javaClass.simpleName == listener.javaClass.simpleName }
        item?.let{ this.registeredListenersForBackground?.remove(it) }
    }

    /**
     * Unregister from app events: removes the first listener whose class has the same simple name
     * @param listener Listener object to unregister
     */
    fun unregisterFromAppForegroundEvent(listener: ICvAppForegroundObserver){
        val item: ICvAppForegroundObserver? = this.registeredListenersForForeground?.find { it.javaClass.simpleName == listener.javaClass.simpleName }
        item?.let{ this.registeredListenersForForeground?.remove(it) }
    }
}
