package hu.belnenia.cvframeworklibrary.presentation.base

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar

import hu.belnenia.cvframeworklibrary.CvApplication
import hu.belnenia.cvframeworklibrary.R
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.presentation.component.CvAutoComplete
import hu.belnenia.cvframeworklibrary.presentation.component.CvEditText
import hu.belnenia.cvframeworklibrary.presentation.component.DeprecatedVersionDialog
import hu.belnenia.cvframeworklibrary.utility.CvLifecycleObserver
import hu.belnenia.cvframeworklibrary.utility.CvLogger
import hu.belnenia.cvframeworklibrary.utility.ICvAppBackgroundObserver
import hu.belnenia.cvframeworklibrary.utility.ICvAppForegroundObserver
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper
import hu.belnenia.cvframeworklibrary.utility.ViewHelper

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Calendar

import org.koin.android.ext.android.inject

/**
 * This class help the business part of the activities.
 */
abstract class CvActivity : AppCompatActivity(), ICvScreen, ICvAppForegroundObserver, ICvAppBackgroundObserver {

    companion object {
        /**
         * Intent extra key for a String message that is shown in a Snackbar on creation or on a
         * new intent.
         */
        const val MESSAGETOSHOW = "MESSAGETOSHOW"
    }

    protected val lifecycleObserver: CvLifecycleObserver by inject()

    override var isScreenJustOpened: Boolean = true
    override var isScreenOpenedForFirstTime: Boolean = true

    protected abstract val presenter: ICvPresenter
    private lateinit var deprecatedVersionDialogLayer: DeprecatedVersionDialog
    private var animateBackward = true
    private var isAnimationNeededForNavigation = true
    private var lastLogFile: File? = null
    private var loader: View? = null

    var snackBar: Snackbar? = null
    var isNeedToReAttachScreen = true
    protected var parentLayout: ViewGroup? = null

    /**
     * Detected by reflection: true only when Espresso is on the classpath. The lazy delegate
     * evaluates it once.
     */
    override val isInUITestMode: Boolean by lazy {
        try {
            Class.forName("androidx.test.espresso.Espresso")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Initialize the screen's content.
     */
    protected abstract fun initContent()

    override fun onCreate(savedInstanceState: Bundle?) {
        CvLogger.log("onCreate: ${javaClass.simpleName}")
        super.onCreate(savedInstanceState)
        initContent()
        showMessageIfIntentContainsOne()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LanguageHelper.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LanguageHelper.setLocale(this)
    }

    override fun onResume() {
        // Registering in onResume and unregistering in onPause limits foreground and background
        // events to the resumed activity.
        lifecycleObserver.registerForAppForegroundEvent(this)
        lifecycleObserver.registerForAppBackgroundEvent(this)
        CvLogger.log("onResume: ${javaClass.simpleName}")
        super.onResume()
        // The presenter is attached only after super.onResume, once the activity is resumed. It is
        // detached again in onPause.
        presenter.attachScreen(this)
        if (parentLayout == null) {
            parentLayout = window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
        }

        // Stays false for the rest of this instance's life.
        if (isScreenOpenedForFirstTime) {
            isScreenOpenedForFirstTime = false
        }

        if (isScreenJustOpened) {
            isScreenJustOpened = false
        }
    }

    override fun onPause() {
        lifecycleObserver.unregisterFromAppBackgroundEvent(this)
        lifecycleObserver.unregisterFromAppForegroundEvent(this)
        // Recorded on every pause, so the observer knows which activity was last in front.
        lifecycleObserver.lastOpenedActivity = this
        CvLogger.log("onPause: ${javaClass.simpleName}")
        super.onPause()
        presenter.detachScreen()
    }

    override fun onStop() {
        super.onStop()
        // Reset on stop, so the next resume after returning from another screen counts as just
        // opened again.
        isScreenJustOpened = true
    }

    override fun onMoveToForeground() {
        // Passing true tells the presenter that the attach comes from the app returning to the
        // foreground.
        presenter.attachScreen(this, true)
    }

    override fun onMoveToBackground() {
        presenter.detachScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result arrives before onResume, so the presenter is attached early enough to call
        // back into the screen.
        presenter.attachScreen(this)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        isNeedToReAttachScreen = true
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces getIntent so that showMessageIfIntentContainsOne reads the new extras.
        setIntent(intent)
        showMessageIfIntentContainsOne()
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // Long-pressing back shares the logs, but only in debug builds.
        return if (keyCode == KeyEvent.KEYCODE_BACK && CvApplication.buildTypeIsDebug) {
            sendLogs()
            true
        } else {
            super.onKeyLongPress(keyCode, event)
        }
    }

    /** Restart the Activity without transition animation **/
    override fun restart() {
        // The zero transition after startActivity suppresses the animation that finish() has just
        // configured.
        finish()
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Open the destination Activity.
     * @param cls The destination Activity.
     * @param T The type of our destination Activity.
     */
    override fun <T> navigate(cls: Class<T>) {
        startActivity(Intent(this, cls))
        // overridePendingTransition has to follow startActivity to apply to that transition.
        configurePageTransitionAnimation(true)
    }

    /**
     * Open the destination Activity and pass the given extras to it.
     * @param cls The destination Activity.
     * @param extras Extra key-value pairs.
     * @param T The type of our destination Activity.
     */
    override fun <T> navigate(cls: Class<T>, vararg extras: Pair<String, Any>) {
        val intent = Intent(this, cls)
        extras.forEach {
            // Only these types can be passed. Any other value throws.
            when (val value = it.second) {
                is Boolean -> intent.putExtra(it.first, value)
                is String -> intent.putExtra(it.first, value)
                is Double -> intent.putExtra(it.first, value)
                is Float -> intent.putExtra(it.first, value)
                is Int -> intent.putExtra(it.first, value)
                is Long -> intent.putExtra(it.first, value)
                else -> {
                    throw MobileAppException().apply { technicalMessage = "Intent's extra type not implemented" }
                }
            }
        }
        startActivity(intent)
        configurePageTransitionAnimation(true)
    }

    /**
     * Open the destination Activity and destroy the current one.
     * @param cls The destination Activity.
     * @param T The type of our destination Activity.
     */
    override fun <T> navigateWithFinish(cls: Class<T>, isAnimationNeeded: Boolean, animateBackward: Boolean) {
        this.animateBackward = animateBackward
        this.isAnimationNeededForNavigation = isAnimationNeeded
        startActivity(Intent(this, cls))
        finish()
    }

    /**
     * Open the destination Activity and destroy the current one.
     * @param cls The destination Activity.
     * @param vararg extras The additional keys and values.
     * @param T The type of our destination Activity.
     */
    override fun <T> navigateWithFinish(cls: Class<T>, isAnimationNeeded: Boolean, animateBackward: Boolean, vararg extras: Pair<String, Any>) {
        this.animateBackward = animateBackward
        this.isAnimationNeededForNavigation = isAnimationNeeded
        val intent = Intent(this, cls)
        extras.forEach {
            when (val value = it.second) {
                is Boolean -> intent.putExtra(it.first, value)
                is String -> intent.putExtra(it.first, value)
                is Double -> intent.putExtra(it.first, value)
                is Float -> intent.putExtra(it.first, value)
                is Int -> intent.putExtra(it.first, value)
                is Long -> intent.putExtra(it.first, value)
                else -> {
                    throw MobileAppException().apply { technicalMessage = "Intent's extra type not implemented" }
                }
            }
        }
        startActivity(intent)
        finish()
    }

    /**
     * Open the destination Activity and clear the backstack.
     * @param cls The destination Activity.
     * @param T The type of our destination Activity.
     */
    override fun <T> navigateWithClearStack(cls: Class<T>, isAnimationNeeded: Boolean, animateBackward: Boolean) {
        this.animateBackward = animateBackward
        this.isAnimationNeededForNavigation = isAnimationNeeded
        val intent = Intent(this, cls)
        // NEW_TASK together with CLEAR_TASK removes every activity in the task before the
        // destination starts.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Open the destination Activity and clear the backstack.
     * @param cls The destination Activity.
     * @param vararg extras The additional keys and values.
     * @param T The type of our destination Activity.
     */
    override fun <T> navigateWithClearStack(cls: Class<T>, isAnimationNeeded: Boolean, animateBackward: Boolean, vararg extras: Pair<String, Any>) {
        this.animateBackward = animateBackward
        this.isAnimationNeededForNavigation = isAnimationNeeded
        val intent = Intent(this, cls)
        extras.forEach {
            when (val value = it.second) {
                is Boolean -> intent.putExtra(it.first, value)
                is String -> intent.putExtra(it.first, value)
                is Double -> intent.putExtra(it.first, value)
                is Float -> intent.putExtra(it.first, value)
                is Int -> intent.putExtra(it.first, value)
                is Long -> intent.putExtra(it.first, value)
            }
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * If the intent has a message to show, it will show it.
     */
    private fun showMessageIfIntentContainsOne() {
        // The extra must hold a String. Another type makes getStringExtra return null, and the !!
        // then throws.
        if (intent != null && intent.hasExtra(MESSAGETOSHOW)) {
            showMessage(intent.getStringExtra(MESSAGETOSHOW)!!)
        }
    }

    /**
     * This method configure the activity transaction
     * @param isAnimationNeeded true or false
     */
    private fun configurePageTransitionAnimation(isAnimationNeeded: Boolean, isBackwardNavigation: Boolean = false) {
        if (isAnimationNeeded) {
            if (!isBackwardNavigation) {
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            } else {
                overridePendingTransition(R.anim.slide_in_back_navigation, R.anim.slide_out_back_navigation)
            }
        } else {
            overridePendingTransition(0, 0)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // When leaving the last activity of the task, a fade is used instead of the slide.
        if (isTaskRoot) {
            //Quit transition.
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        } else {
            configurePageTransitionAnimation(isAnimationNeededForNavigation, isBackwardNavigation = true)
        }
    }

    override fun finish() {
        super.finish()
        //Animation configuration for backstack activity transition.
        configurePageTransitionAnimation(isAnimationNeededForNavigation, isBackwardNavigation = animateBackward) //this line has to be here, because the activity has to be finished before we configure the transition.
        // Reset to a forward, animated transition so the next plain finish() does not reuse the
        // direction and animation flag set by an earlier navigateWithFinish or
        // navigateWithClearStack call.
        animateBackward = false
        isAnimationNeededForNavigation = true
    }

    /**
     * Initialize the Snackbar for custom message.
     */
    private fun initSnackbar(lengthInMs: Int? = null) {
        // No length means long duration, zero means indefinite
        val calculatedDuration = when (lengthInMs) {
            // For example, 3000 is passed through as a 3000 ms duration.
            null -> Snackbar.LENGTH_LONG
            0 -> Snackbar.LENGTH_INDEFINITE
            else -> lengthInMs
        }
        snackBar = Snackbar.make(window.decorView.rootView, "", calculatedDuration)
        snackBar!!.let { currentSnackBar ->
            currentSnackBar.view.setPadding(currentSnackBar.view.paddingLeft,
                    currentSnackBar.view.paddingTop,
                    currentSnackBar.view.paddingRight,
                    ViewHelper.getSystemNavigationBarHeight(this))
            val textView = currentSnackBar.view.findViewById<TextView>(R.id.snackbar_text)
            // Allows long messages to wrap to up to 5 lines.
            textView.maxLines = 5
        }
    }

    /**
     * Initialize the dialog layer for deprecated version
     */
    protected fun initDeprecatedVersionDialog(title: String, message: String, buttonText: String, packageName: String, isAppInDebugMode: Boolean) {
        this.deprecatedVersionDialogLayer = DeprecatedVersionDialog(this, title, message, buttonText, packageName, isAppInDebugMode)
    }

    /**
     * Show message to user in snackbar.
     * @param message Text what will show up to user.
     * @param isIndefinite Keep the message visible until the user dismisses it.
     * @param backgroundColor Set object background color with its color ID.
     * @param messageColor Set text color with its color ID.
     * @param buttonColor Set button text color with its color ID.
     * @param duration Duration time in milliseconds.
     */
    override fun showMessage(message: String, isIndefinite: Boolean, backgroundColor: Int?, messageColor: Int?, buttonColor: Int?, duration: Int?): Snackbar? {
        // Each message gets its own Snackbar, so isIndefinite, duration and the colours of an
        // earlier call do not carry over.
        val calculatedDuration = if (isIndefinite) {
            0
        } else {
            duration
        }
        initSnackbar(calculatedDuration)
        snackBar!!.setText(message)
        // The OK action only dismisses the Snackbar.
        snackBar!!.setAction(android.R.string.ok) {
            snackBar!!.dismiss()
        }
        buttonColor?.let {
            snackBar!!.setActionTextColor(ContextCompat.getColor(this, it))
        }
        backgroundColor?.let {
            snackBar!!.view.setBackgroundColor(ContextCompat.getColor(this, it))
        }
        messageColor?.let {
            val textView = snackBar!!.view.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(ContextCompat.getColor(this, it))
        }
        snackBar!!.show()
        return snackBar
    }

    /**
     * Show toast message to user.
     * @param message Text what will show up to user.
     */
    override fun showToastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Build and return with a dialog, what you can custom as your want.
     * @param customLayout The view what will use as dialog's content. This must be null when title/message is not null.
     * @param title The dialog's title. This must be null when customLayout is not null.
     * @param message The dialog's message. This must be null when customLayout is not null.
     * @param widthPercent The width of the dialog form the parent window's width. (0.00 - 1.00)
     * @param isCancelable Can the dialog close onBackPressed() or onTouchElsewhere() with end the passed process.
     * @param reAttachScreen Need to re-attach the screen when the dialog closed.
     * @return Built and configured dialog only need to call show()
     */
    override fun buildDialog(@LayoutRes customLayout: Int?, title: String?, message: String?, widthPercent: Double?, isCancelable: Boolean, reAttachScreen: Boolean): Dialog {
        val dialog: Dialog

        if (customLayout != null) {
            dialog = Dialog(this)
            // Android requires requestWindowFeature to be called before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(customLayout)

        } else {
            val alertDialog = AlertDialog.Builder(this).create()
            dialog = alertDialog

            title?.let {
                dialog.setTitle(title)
            }
            message?.let {
                alertDialog.setMessage(message)
            }
        }

        widthPercent?.let {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window!!.attributes)
            // The width is a fraction of the screen width, for example 1080 px * 0.9 = 972 px. The
            // height stays wrap_content.
            layoutParams.width = (ViewHelper.getScreenWidth(this) * widthPercent).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window!!.attributes = layoutParams
        }

        dialog.setCancelable(isCancelable)
        dialog.setOnCancelListener {
            isNeedToReAttachScreen = true
        }
        dialog.setOnDismissListener {
            isNeedToReAttachScreen = true
        }

        // The flag is set when the dialog is built, not when it is shown. Cancel or dismiss always
        // sets it back to true.
        isNeedToReAttachScreen = reAttachScreen

        return dialog
    }

    /**
     * Show simple alerter dialog to the user.
     * @param title The dialog's title.
     * @param message The dialog's message.
     * @param okButtonText The OK button text.
     * @param isCancelable Can the dialog close onBackPressed() or onTouchElsewhere() with end the passed process.
     * @param listener Listener for callback methods when the dialog button clicked.
     */
    override fun showOkDialog(title: String?, message: String?, okButtonText: String?, isCancelable: Boolean, listener: OnOkClickedListener?) {
        // This cast holds only when customLayout is null, because only that branch creates an
        // AlertDialog.
        val dialog = buildDialog(isCancelable = isCancelable) as AlertDialog
        title?.let { dialog.setTitle(it) }
        message?.let { dialog.setMessage(it) }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okButtonText ?: "OK") { dialog, _ ->
            listener?.onOkClicked()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Build and return with a date picker dialog, what you can custom as your want.
     * @param defaultDate Default date what will show up on dialog's opens.
     * @param maxDate Don't let the user select more than this date.
     * @param minDate Don't let the user select less then this date.
     * @param showTimePicker Could the user select time too, after the date selection.
     * @param dialogThemeId Theme what will be use for dialog.
     * @param listener Listener for callback methods when the dialog button clicked and date+time selected.
     * @return Built and configured dialog only need to call show()
     */
    override fun buildDefaultDatePickerDialog(defaultDate: Calendar, maxDate: Calendar?, minDate: Calendar?, showTimePicker: Boolean, dialogThemeId: Int, listener: OnDateSelectedListener): DatePickerDialog {
        val datePickerDialog = DatePickerDialog(this, dialogThemeId,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val calendar = Calendar.getInstance()

                    if (maxDate != null) {
                        // The calendar starts at the current time and is clamped to maxDate or
                        // minDate before the picked fields are applied. Any time-of-day fields not
                        // overwritten below come from that starting value.
                        if (calendar.time > maxDate.time) {
                            calendar.time = maxDate.time
                        }
                    }

                    if (minDate != null) {
                        if (calendar.time < minDate.time) {
                            calendar.time = minDate.time
                        }
                    }

                    if (showTimePicker) {
                        // The time picker opens with defaultDate's time. The picked year, month
                        // and day are kept in this closure and applied when a time is chosen.
                        buildDefaultTimePickerDialog(defaultDate, dialogThemeId, object : OnDateSelectedListener {
                            override fun onDateSelected(date: Calendar) {
                                calendar.set(Calendar.YEAR, year)
                                calendar.set(Calendar.MONTH, monthOfYear)
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                                // Seconds and milliseconds are zeroed so that selected values
                                // compare by minute.
                                calendar.set(Calendar.MILLISECOND, 0)
                                calendar.set(Calendar.SECOND, 0)
                                calendar.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY))
                                calendar.set(Calendar.MINUTE, date.get(Calendar.MINUTE))
                                listener.onDateSelected(calendar)
                            }
                        }).show()
                    } else {
                        calendar.set(Calendar.YEAR, year)
                        calendar.set(Calendar.MONTH, monthOfYear)
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                        calendar.set(Calendar.MILLISECOND, 0)
                        calendar.set(Calendar.SECOND, 0)
                        listener.onDateSelected(calendar)
                    }
                }, defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH))

        maxDate?.let {
            // The picker will not offer dates outside these bounds. Values are in epoch
            // milliseconds.
            datePickerDialog.datePicker.maxDate = it.timeInMillis
        }

        minDate?.let {
            datePickerDialog.datePicker.minDate = it.timeInMillis
        }

        return datePickerDialog
    }

    /**
     * Build and return with a time picker dialog, what you can custom as your want.
     * @param defaultTime Default time what will show up on dialog's opens.
     * @param dialogThemeId Theme what will be use for dialog.
     * @param listener Listener for callback methods when the dialog button clicked and time selected.
     * @return Built and configured dialog only need to call show()
     */
    override fun buildDefaultTimePickerDialog(defaultTime: Calendar, dialogThemeId: Int, listener: OnDateSelectedListener): TimePickerDialog {
        return TimePickerDialog(this, dialogThemeId,
                TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                    val calendar = Calendar.getInstance()
                    // Only the hour and minute are set. The date, seconds and milliseconds keep
                    // the current time's values.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    calendar.set(Calendar.MINUTE, minute)
                    listener.onDateSelected(calendar)

                }, defaultTime.get(Calendar.HOUR_OF_DAY), defaultTime.get(Calendar.MINUTE), true)
    }

    /** Show deprecated version dialog if it isn't showing yet **/
    override fun showDeprecatedVersionDialog() {
        try {
            hideLoader()
            // Accessing the lateinit field before initDeprecatedVersionDialog throws
            // UninitializedPropertyAccessException, which is caught and logged below.
            if (!deprecatedVersionDialogLayer.isShowing) {
                deprecatedVersionDialogLayer.show()
            }
        } catch (e: UninitializedPropertyAccessException) {
            CvLogger.log("You have to call initDeprecatedVersionDialog() in BaseActivity's onCreate!")
        }
    }

    /** Show loader component and clear the focus of every focused View then put the loader to the end of parentLayout **/
    override fun showLoader(backgroundColor: Int?, loaderColor: Int?) {
        // Only one loader is shown at a time, and repeated calls are ignored. hideLoader sets it
        // to null so the next call inflates a new one.
        if (loader != null) {
            return
        }
        val parentLayout = window.decorView.findViewById<ViewGroup>(android.R.id.content)
        clearFocusOnAllInputField(parentLayout)
        loader = layoutInflater.inflate(R.layout.component_loader, parentLayout, false)
        backgroundColor?.let {
            loader!!.setBackgroundColor(ContextCompat.getColor(this, it))
        }

        loaderColor?.let {
            // Round trip through a hex string. An opaque colour resolves to a string such as
            // "#ff2196f3", which parses back to the same ARGB value.
            val colorHex = "#" + Integer.toHexString(ContextCompat.getColor(this, loaderColor))
            val color = Color.parseColor(colorHex)
            loader!!.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        parentLayout.addView(loader)

        CvLogger.log("showLoader: ${javaClass.simpleName}")
    }

    /** Hide the loader component in parentLayout **/
    override fun hideLoader() {
        window.decorView.findViewById<ViewGroup>(android.R.id.content).removeView(loader)
        // Clearing the reference is what allows showLoader to add a loader again.
        loader = null

        CvLogger.log("hideLoader: ${javaClass.simpleName}")
    }

    /**
     * Request the given Android permissions if needed and set isNeedToReAttachScreen accordingly.
     * @param permissions The needed permissions what you need for additional feature
     * @param requestCode The result will return with the same requestCode in onRequestPermissionResult
     * @param fragment The permission request caller Fragment or null if it was called from an Activity
     */
    override fun requestPermissionIfNeeded(requestCode: Int, permissions: Array<String>, fragment: CvFragment?): Boolean {
        // Stops at the first permission that is not granted. A single missing permission triggers
        // a request for the whole array.
        var isThereDeniedPermission = false
        for (permission in permissions) {
            if (!hasPermission(permission)) {
                isThereDeniedPermission = true
                break
            }
        }

        if (isThereDeniedPermission) {
            // Cleared while the system permission dialog is open. onRequestPermissionsResult sets
            // it back to true.
            isNeedToReAttachScreen = false
            try {
                if (fragment == null) {
                    ActivityCompat.requestPermissions(this, permissions, requestCode)
                } else {
                    fragment.requestPermissions(permissions, requestCode)
                }
            } catch (e: java.lang.SecurityException) {
                CvLogger.log("You need to declare user permission in AndroidManifest!")
            }

            return true

        } else {
            return false
        }
    }

    /**
     * Check whether an Android permission is granted.
     * @param permission The needed permission what you need for additional feature
     * @return boolean If the user granted the permission of set for this application or not.
     */
    override fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /** Write the logcat output into a file and share it **/
    fun sendLogs() {
        try {
            // Dots in the application id become underscores, so an id such as "a.b" gives
            // "a_b_logs.txt" in filesDir.
            val fileName = "${CvApplication.appId.replace(".", "_")}_logs"
            lastLogFile = File("${filesDir.absolutePath}/$fileName.txt")

            // Runtime.exec starts logcat as a separate process and returns without waiting, so the
            // file is shared while logcat may still be writing to it.
            Runtime.getRuntime().exec("logcat -f ${lastLogFile!!.absolutePath}")

            lastLogFile!!.createNewFile()
            val bufferWriter = BufferedWriter(FileWriter(lastLogFile!!))
            bufferWriter.write("")
            bufferWriter.close()

            // The authority has to match the FileProvider declared as the application id plus
            // ".fileprovider". If it does not, the exception is caught below and only the toast is
            // shown.
            val path = FileProvider.getUriForFile(this, "${CvApplication.appId}.fileprovider", lastLogFile!!)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_STREAM, path)
            startActivity(Intent.createChooser(shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Send logs"))
        } catch (e: Throwable) {
            e.printStackTrace()
            showToastMessage("Cannot send log files")
        }
    }

    /**
     * Hide the software keyboard on every input field in the given layout and its children
     * @param parentLayout The layout or noneXmlLayout what will be check its children
     */
    override fun clearFocusOnAllInputField(parentLayout: ViewGroup) {
        for (i in 0 until parentLayout.childCount) {
            val childView: View = parentLayout.getChildAt(i)

            // when takes the first matching branch. The Cv components are checked before the
            // platform types so their own handling, such as hiding the suggestion list, is
            // reached.
            when (childView) {
                is CvEditText -> ViewHelper.hideKeyboardOn(childView)
                is EditText -> ViewHelper.hideKeyboardOn(childView)
                is CvAutoComplete -> {
                    ViewHelper.hideKeyboardOn(childView)
                    childView.hideSuggestionList()
                }
                is AutoCompleteTextView -> ViewHelper.hideKeyboardOn(childView)
                is ViewGroup -> clearFocusOnAllInputField(childView)
            }
        }
    }

    interface OnDateSelectedListener {
        fun onDateSelected(date: Calendar)
    }

    interface OnOkClickedListener {
        fun onOkClicked()
    }
}
