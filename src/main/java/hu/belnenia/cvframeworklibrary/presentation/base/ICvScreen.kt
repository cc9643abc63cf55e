/*
 * Declares what a presenter can ask of its screen: finishing, restarting and back navigation,
 * loader and message display, date, time, OK and custom dialogs, navigation, permissions and focus
 * clearing. CvPresenter calls showLoader, hideLoader, showDeprecatedVersionDialog and showMessage
 * through this type, and it treats every implementation as either a CvActivity or a CvFragment.
 * The default argument values declared here apply to all implementations, because Kotlin overrides
 * inherit defaults and cannot redeclare them.
 */
package hu.belnenia.cvframeworklibrary.presentation.base

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.view.ViewGroup

import java.util.Calendar

interface ICvScreen {

    val isInUITestMode: Boolean

    var isScreenJustOpened: Boolean
    var isScreenOpenedForFirstTime: Boolean

    fun finish()
    fun restart()
    fun onBackPressed()

    fun showToastMessage(message: String)
    /**
     * CvPresenter calls this with no arguments, so both colours are null.
     */
    fun showLoader(backgroundColor: Int? = null, loaderColor: Int? = null)
    fun hideLoader()

    /**
     * The listener comes after parameters that have defaults, so a caller who skips those defaults
     * must pass listener by name.
     */
    fun buildDefaultDatePickerDialog(
        defaultDate: Calendar,
        maxDate: Calendar? = null,
        minDate: Calendar? = null,
        showTimePicker: Boolean = false,
        dialogThemeId: Int = 0,
        listener: CvActivity.OnDateSelectedListener
    ): DatePickerDialog

    /**
     * The time picker reports through the same OnDateSelectedListener type as the date picker.
     */
    fun buildDefaultTimePickerDialog(
        defaultTime: Calendar,
        dialogThemeId: Int = 0,
        listener: CvActivity.OnDateSelectedListener
    ): TimePickerDialog

    fun showDeprecatedVersionDialog()
    fun showOkDialog(
        title: String? = null,
        message: String? = null,
        okButtonText: String? = null,
        isCancelable: Boolean = true,
        listener: CvActivity.OnOkClickedListener? = null
    )

    fun buildDialog(
        customLayout: Int? = null,
        title: String? = null,
        message: String? = null,
        widthPercent: Double? = null,
        isCancelable: Boolean = true,
        reAttachScreen: Boolean = false
    ): Dialog

    /**
     * CvPresenter passes only the message and ignores the nullable result.
     */
    fun showMessage(
        message: String,
        isIndefinite: Boolean = false,
        backgroundColor: Int? = null,
        messageColor: Int? = null,
        buttonColor: Int? = null,
        duration: Int? = null
    ): Any?

    fun <T> navigate(cls: Class<T>)
    fun <T> navigate(cls: Class<T>, vararg extras: Pair<String, Any>)

    fun <T> navigateWithFinish(
        cls: Class<T>,
        isAnimationNeeded: Boolean = true,
        animateBackward: Boolean = false
    )

    /**
     * The extras come after parameters that have defaults, so passing them by position requires
     * both booleans to be given first.
     */
    fun <T> navigateWithFinish(
        cls: Class<T>,
        isAnimationNeeded: Boolean = true,
        animateBackward: Boolean = false,
        vararg extras: Pair<String, Any>
    )

    /**
     * The clear-stack variants default animateBackward to true, while navigateWithFinish defaults
     * it to false.
     */
    fun <T> navigateWithClearStack(
        cls: Class<T>,
        isAnimationNeeded: Boolean = true,
        animateBackward: Boolean = true
    )

    fun <T> navigateWithClearStack(
        cls: Class<T>,
        isAnimationNeeded: Boolean = true,
        animateBackward: Boolean = true,
        vararg extras: Pair<String, Any>
    )

    fun requestPermissionIfNeeded(requestCode: Int, permissions: Array<String>, fragment: CvFragment? = null): Boolean
    fun hasPermission(permission: String): Boolean

    fun clearFocusOnAllInputField(parentLayout: ViewGroup)
}
