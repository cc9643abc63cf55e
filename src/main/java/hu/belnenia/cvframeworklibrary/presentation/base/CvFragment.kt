/*
 * Base fragment that inflates the layout a subclass supplies, ties its presenter to the screen
 * lifecycle, and forwards navigation, messages, dialogs and permission checks to the hosting
 * CvActivity. It registers with the injected lifecycle observer in onAttach and unregisters in
 * onDetach, so foreground and background callbacks reach it only while it is attached. The
 * presenter is attached in onResume and on moving to the foreground, and detached in onPause and
 * on moving to the background. Most forwarders use a safe cast and do nothing, or return false or
 * a fallback, when the host is not a CvActivity; the picker builders, showMessage and
 * isNeedToReAttachScreen cast without that check.
 */
package hu.belnenia.cvframeworklibrary.presentation.base

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import hu.belnenia.cvframeworklibrary.utility.CvLifecycleObserver
import hu.belnenia.cvframeworklibrary.utility.CvLogger
import hu.belnenia.cvframeworklibrary.utility.ICvAppBackgroundObserver
import hu.belnenia.cvframeworklibrary.utility.ICvAppForegroundObserver
import java.util.Calendar
import org.koin.android.ext.android.inject

abstract class CvFragment : Fragment(), ICvScreen, ICvAppForegroundObserver,
    ICvAppBackgroundObserver {

    /**
     * Starts true, is cleared at the end of onResume and set true again in onStop, so it reads
     * true during the presenter attach on the first resume and on each resume after a stop.
     */
    override var isScreenJustOpened = true
    /**
     * Cleared at the end of the first onResume and never set back, so it is true only during that
     * first attach.
     */
    override var isScreenOpenedForFirstTime = true

    /**
     * Koin resolves this lazily, so the observer is first looked up in onAttach, when it is first
     * used.
     */
    private val cvLifecycleObserver: CvLifecycleObserver by inject()

    @get:LayoutRes
    protected abstract val layout: Int

    protected abstract val presenter: ICvPresenter

    /**
     * Reads false when the fragment is detached or its host is not a CvActivity.
     */
    override val isInUITestMode: Boolean
        get() {
            return (activity as? CvActivity)?.isInUITestMode ?: false
        }

    private var isNeedToReAttachScreen = true

    fun setNeedToReAttachScreen(isNeedToReAttachScreen: Boolean) {
        this.isNeedToReAttachScreen = isNeedToReAttachScreen
    }

    /**
     * Ignores the field set above and reads the host activity's flag instead; it assumes the host
     * is a CvActivity and returns true while detached.
     */
    fun isNeedToReAttachScreen(): Boolean {
        return if (activity != null) {
            (activity as CvActivity).isNeedToReAttachScreen
        } else {
            true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with the two unregister calls in onDetach, which keeps registration limited to
        // the attached period.
        cvLifecycleObserver.registerForAppForegroundEvent(this)
        cvLifecycleObserver.registerForAppBackgroundEvent(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        CvLogger.log("onViewCreated: ${javaClass.simpleName}")
        super.onViewCreated(view, savedInstanceState)
        // Runs after the view exists, so subclasses can find views in initContent.
        initContent()
    }

    override fun onMoveToForeground() {
        presenter.apply {
            // Re-attaches with a second argument of true, unlike the one-argument attach in
            // onResume.
            attachScreen(this@CvFragment, true)
        }
    }

    override fun onMoveToBackground() {
        presenter.apply {
            detachScreen()
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-arms the flag so that the next onResume attach sees the screen as just opened.
        isScreenJustOpened = true
    }

    override fun onResume() {
        CvLogger.log("onResume: ${javaClass.simpleName}")
        super.onResume()

        // The attach comes before both flags are cleared, so the presenter can still see them as
        // true during attachScreen.
        presenter.apply {
            attachScreen(this@CvFragment)
        }

        if (isScreenOpenedForFirstTime) {
            isScreenOpenedForFirstTime = false
        }

        if (isScreenJustOpened) {
            isScreenJustOpened = false
        }
    }

    override fun onPause() {
        CvLogger.log("onPause: ${javaClass.simpleName}")
        // Detaches before super.onPause, so the presenter lets go of the screen before the
        // fragment finishes pausing.
        presenter.apply {
            detachScreen()
        }
        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
        // Undoes the registrations from onAttach, so no app foreground or background events reach
        // a fragment without an activity.
        cvLifecycleObserver.unregisterFromAppBackgroundEvent(this)
        cvLifecycleObserver.unregisterFromAppForegroundEvent(this)
    }

    protected abstract fun initContent()

    /**
     * Like the navigation forwarders below, this does nothing silently when the host is missing or
     * is not a CvActivity.
     */
    override fun finish() {
        (activity as? CvActivity)?.finish()
    }

    override fun restart() {
        (activity as? CvActivity)?.restart()
    }

    override fun <T> navigate(cls: Class<T>) {
        (activity as? CvActivity)?.navigate(cls)
    }

    override fun <T> navigate(cls: Class<T>, vararg extras: Pair<String, Any>) {
        (activity as? CvActivity)?.navigate(cls, *extras)
    }

    override fun <T> navigateWithFinish(
        cls: Class<T>,
        isAnimationNeeded: Boolean,
        animateBackward: Boolean
    ) {
        (activity as? CvActivity)?.navigateWithFinish(cls, isAnimationNeeded, animateBackward)
    }

    override fun <T> navigateWithFinish(
        cls: Class<T>,
        isAnimationNeeded: Boolean,
        animateBackward: Boolean,
        vararg extras: Pair<String, Any>
    ) {
        (activity as? CvActivity)?.navigateWithFinish(cls, isAnimationNeeded, animateBackward, *extras)
    }

    override fun <T> navigateWithClearStack(
        cls: Class<T>,
        isAnimationNeeded: Boolean,
        animateBackward: Boolean
    ) {
        (activity as? CvActivity)?.navigateWithClearStack(
            cls,
            isAnimationNeeded,
            animateBackward
        )
    }

    override fun <T> navigateWithClearStack(
        cls: Class<T>,
        isAnimationNeeded: Boolean,
        animateBackward: Boolean,
        vararg extras: Pair<String, Any>
    ) {
        (activity as? CvActivity)?.navigateWithClearStack(
            cls,
            isAnimationNeeded,
            animateBackward,
            *extras
        )
    }

    override fun onBackPressed() {
        (activity as? CvActivity)?.onBackPressed()
    }

    override fun showMessage(
        message: String,
        isIndefinite: Boolean,
        backgroundColor: Int?,
        messageColor: Int?,
        buttonColor: Int?,
        duration: Int?
    ): Snackbar? {
        // Returns null when the fragment is not attached to an activity; otherwise the activity is
        // expected to be a CvActivity.
        return activity?.let {
            // Shadows the activity property with a non-null CvActivity; the cast fails if the host
            // is some other activity.
            val activity = this.activity as CvActivity
            // While the activity's snackbar is visible the call returns null and the new message
            // is dropped rather than queued.
            if (activity.snackBar?.isShown != true) {
                activity.showMessage(message, isIndefinite, backgroundColor, messageColor, buttonColor, duration)
            } else {
                null
            }
        }
    }

    override fun showToastMessage(message: String) {
        (activity as? CvActivity)?.showToastMessage(message)
    }

    override fun showLoader(backgroundColor: Int?, loaderColor: Int?) {
        (activity as? CvActivity)?.showLoader(backgroundColor, loaderColor)
    }

    override fun hideLoader() {
        (activity as? CvActivity)?.hideLoader()
    }

    override fun showDeprecatedVersionDialog() {
        (activity as? CvActivity)?.showDeprecatedVersionDialog()
    }

    override fun buildDialog(
        @LayoutRes customLayout: Int?,
        title: String?,
        message: String?,
        widthPercent: Double?,
        isCancelable: Boolean,
        reAttachScreen: Boolean
    ): Dialog {
        // Without a CvActivity host it falls back to a bare Dialog on the fragment's context, and
        // context!! throws if the fragment is detached.
        return (activity as? CvActivity)?.buildDialog(
            customLayout,
            title,
            message,
            widthPercent,
            isCancelable,
            reAttachScreen
        ) ?: Dialog(context!!)
    }

    override fun buildDefaultDatePickerDialog(
        defaultDate: Calendar,
        maxDate: Calendar?,
        minDate: Calendar?,
        showTimePicker: Boolean,
        @StyleRes dialogThemeId: Int,
        listener: CvActivity.OnDateSelectedListener
    ): DatePickerDialog {
        // Unlike most forwarders, this cast has no safe fallback, so it needs an attached
        // CvActivity host.
        return (activity as CvActivity).buildDefaultDatePickerDialog(
            defaultDate,
            maxDate,
            minDate,
            showTimePicker,
            dialogThemeId,
            listener
        )
    }

    override fun buildDefaultTimePickerDialog(
        defaultTime: Calendar,
        @StyleRes dialogThemeId: Int,
        listener: CvActivity.OnDateSelectedListener
    ): TimePickerDialog {
        // Same requirement as the date picker: it needs an attached CvActivity host.
        return (activity as CvActivity).buildDefaultTimePickerDialog(
            defaultTime,
            dialogThemeId,
            listener
        )
    }

    override fun showOkDialog(
        title: String?,
        message: String?,
        okButtonText: String?,
        isCancelable: Boolean,
        listener: CvActivity.OnOkClickedListener?
    ) {
        (activity as? CvActivity)?.showOkDialog(title, message, okButtonText, isCancelable, listener)
    }

    override fun requestPermissionIfNeeded(
        requestCode: Int,
        permissions: Array<String>,
        fragment: CvFragment?
    ): Boolean {
        // Returns false when there is no CvActivity host, the same value as when the activity
        // reports no request was needed.
        return (activity as? CvActivity)?.requestPermissionIfNeeded(requestCode, permissions, fragment = fragment) ?: false
    }

    override fun hasPermission(permission: String): Boolean {
        // The false fallback means a detached fragment is treated as not holding the permission.
        return (activity as? CvActivity)?.hasPermission(permission) ?: false
    }

    /**
     * Does nothing without a CvActivity host, so focus stays as it is in that case.
     */
    override fun clearFocusOnAllInputField(parentLayout: ViewGroup) {
        (activity as? CvActivity)?.clearFocusOnAllInputField(parentLayout)
    }
}
