/*
 * Base presenter that holds at most one screen, listens on the injected EventBus while that screen
 * is attached, and forwards loader and version-fault events to it. attachScreen keeps the first
 * screen it is given, registers on the bus, calls configureScreen when the screen asks to be
 * re-attached, and checks the network when the app has come back from the background. detachScreen
 * clears the screen and unregisters, so no events reach this presenter until the next
 * attachScreen. A pending messageToShow is shown at the next configureScreen and then cleared.
 */
package hu.belnenia.cvframeworklibrary.presentation.base

import android.content.Context

import de.greenrobot.event.EventBus
import de.greenrobot.event.EventBusException

import hu.belnenia.cvframeworklibrary.communication.event.EventHideLoader
import hu.belnenia.cvframeworklibrary.communication.event.EventShowLoader
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.interactor.BackendExceptionBuilder
import hu.belnenia.cvframeworklibrary.utility.CvLogger
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper

import java.util.concurrent.ExecutorService

import org.koin.core.KoinComponent
import org.koin.core.inject

abstract class CvPresenter : ICvPresenter, KoinComponent {

    protected val executor: ExecutorService by inject()
    protected val eventBus: EventBus by inject()
    protected val context: Context by inject()
    protected val networkHelper: CvNetworkHelper by inject()

    var screen: ICvScreen? = null
    override var messageToShow: String? = null

    /**
     * The local flag starts true only when screen is null, but the return also requires a non-null
     * screen, so a missing screen always yields false. The screen is first cast to CvActivity, and
     * then to CvFragment if that cast fails.
     */
    private val isNeedToReAttachScreen: Boolean
        get() {
            var isNeedToReAttachScreen = screen == null

            if (screen != null) {
                // The screen is either a CvActivity or a CvFragment
                try {
                    isNeedToReAttachScreen = (screen as CvActivity).isNeedToReAttachScreen
                } catch (cce: ClassCastException) {
                    isNeedToReAttachScreen = (screen as CvFragment).isNeedToReAttachScreen()
                }
            }

            return screen != null && isNeedToReAttachScreen
        }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread. If no screen is attached,
     * the event is dropped.
     */
    fun onEventMainThread(event: EventShowLoader) {
        screen?.showLoader()
    }

    fun onEventMainThread(event: EventHideLoader) {
        screen?.hideLoader()
    }

    /**
     * Only NOT_SUPPORTED_VERSION is handled here, and subclasses can override this to react to
     * other faults.
     */
    open fun onEventMainThread(exp: MobileAppException) {
        if (exp.fault == BackendExceptionBuilder.NOT_SUPPORTED_VERSION) {
            screen?.showDeprecatedVersionDialog()
        }
    }

    override fun attachScreen(cvScreen: ICvScreen, isAppCameFromBackground: Boolean) {
        // If a screen is already attached, cvScreen is ignored, and the re-attach check below runs
        // against the old screen. An EventBusException from registering is swallowed.
        if (screen == null) {
            screen = cvScreen

            CvLogger.log("attachScreen: " + cvScreen.javaClass.simpleName)

            try {
                if (!eventBus.isRegistered(this)) {
                    eventBus.register(this)
                }
            } catch (ebe: EventBusException) {
            }

        }

        if (isNeedToReAttachScreen) {
            configureScreen()
        }

        if (isAppCameFromBackground) {
            networkHelper.checkInternet()
        }
    }

    override fun detachScreen() {
        CvLogger.log("detachScreen: " + screen?.javaClass?.simpleName)
        screen = null

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }

    /**
     * Callers must make sure screen is non-null. attachScreen calls this only after
     * isNeedToReAttachScreen, which is true only for a non-null screen.
     */
    protected open fun configureScreen() {
        if (messageToShow != null) {
            screen!!.showMessage(messageToShow!!)
            messageToShow = null
        }
    }
}
