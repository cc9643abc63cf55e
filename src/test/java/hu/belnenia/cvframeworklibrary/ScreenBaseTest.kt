/*
 * Drives TestActivity and TestFragment through Robolectric to check the screen base classes:
 * presenter attach and detach, loader events, messages, dialogs, pickers, navigation, permissions,
 * the not-supported-version fault and the debug-only log share. open builds the activity through
 * an ActivityController, lets the caller touch it after create and before start, then drains the
 * main looper. The controller is kept so tearDown can pause, stop and destroy that activity before
 * Koin stops. Posted EventBus events and button clicks are checked only after idle() runs the
 * looper's queued work.
 */
package hu.belnenia.cvframeworklibrary

import android.Manifest
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus
import hu.belnenia.cvframeworklibrary.communication.event.EventHideLoader
import hu.belnenia.cvframeworklibrary.communication.event.EventShowLoader
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.interactor.BackendExceptionBuilder
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity
import hu.belnenia.cvframeworklibrary.presentation.component.DeprecatedVersionDialog
import hu.belnenia.cvframeworklibrary.utility.CvLifecycleObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ScreenBaseTest {

    private var controller: ActivityController<TestActivity>? = null

    /**
     * beforeResume runs after create but before start, so state set there, such as a queued
     * message, is in place when the screen resumes.
     */
    private fun open(intent: Intent? = null, beforeResume: (TestActivity) -> Unit = {}): TestActivity {
        val c = if (intent == null) Robolectric.buildActivity(TestActivity::class.java) else Robolectric.buildActivity(TestActivity::class.java, intent)
        controller = c
        c.create()
        beforeResume(c.get())
        c.start().postCreate(null).resume().visible()
        idle()
        return c.get()
    }

    /**
     * Runs the tasks queued on the main looper that are due now, so work posted by event handlers
     * and clicks is done before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() {
        // The safe calls skip the lifecycle when a test opened no activity.
        controller?.pause()?.stop()?.destroy()
        stopKoin()
    }

    @Test
    fun presenterFollowsResumePauseAndAppForegroundBackgroundAndShowsLoader() {
        val activity = open()
        val fragment = TestFragment()
        // commitNow attaches the fragment at once, so its presenter already holds it on the next
        // lines.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertSame(activity, activity.presenter.screen)
        assertSame(fragment, fragment.presenter.screen)

        val eventBus = EventBus.getDefault()
        // Showing the loader adds a view with id progressBar; hiding removes it, so findViewById
        // gives null again.
        eventBus.post(EventShowLoader())
        idle()
        assertNotNull(activity.findViewById(R.id.progressBar))
        eventBus.post(EventHideLoader())
        idle()
        assertNull(activity.findViewById(R.id.progressBar))

        val lifecycleObserver = GlobalContext.get().koin.get<CvLifecycleObserver>()
        // The app-level background call detaches both presenters while the activity itself stays
        // resumed; the foreground call attaches both again.
        lifecycleObserver.onMoveToBackground()
        assertNull(activity.presenter.screen)
        assertNull(fragment.presenter.screen)
        lifecycleObserver.onMoveToForeground()
        assertSame(activity, activity.presenter.screen)
        assertSame(fragment, fragment.presenter.screen)

        // Pausing the activity alone also detaches the fragment's presenter, and resume gives the
        // activity's presenter its screen back.
        controller!!.pause()
        assertNull(activity.presenter.screen)
        assertNull(fragment.presenter.screen)
        controller!!.resume()
        assertSame(activity, activity.presenter.screen)
    }

    @Test
    fun intentMessageAndQueuedMessageAreShownOnce() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TestActivity::class.java)
            .putExtra(CvActivity.MESSAGETOSHOW, "from intent")
        val activity = open(intent) { it.presenter.messageToShow = "queued" }
        // The extra pause and resume checks that neither message is shown a second time:
        // shownMessages still has exactly two entries and the queue is cleared.
        controller!!.pause().resume()
        idle()

        assertEquals(listOf("from intent", "queued"), activity.shownMessages)
        assertNull(activity.presenter.messageToShow)
        assertTrue(activity.snackBar!!.isShownOrQueued)

        // a fragment's indefinite message, then a plain one of the activity's
        val fragment = TestFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        activity.snackBar!!.dismiss()
        idle()
        // isIndefinite gives LENGTH_INDEFINITE; without options the activity's message gets
        // LENGTH_LONG.
        assertEquals(Snackbar.LENGTH_INDEFINITE, fragment.showMessage("from fragment", isIndefinite = true)!!.duration)
        assertEquals(Snackbar.LENGTH_LONG, activity.showMessage("plain")!!.duration)
    }

    @Test
    fun okDialogAndBuiltDialogs() {
        val activity = open()
        var okClicked = false
        activity.showOkDialog("Title", "Message", "Fine", listener = object : CvActivity.OnOkClickedListener {
            override fun onOkClicked() {
                okClicked = true
            }
        })
        val okDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(okDialog.isShowing)
        // The positive button both calls the listener and closes the dialog.
        okDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(okClicked)
        assertFalse(okDialog.isShowing)

        val layoutDialog = activity.buildDialog(R.layout.component_loader, widthPercent = 0.5)
        assertNotNull(layoutDialog.findViewById(R.id.progressBar))
        // widthPercent 0.5 makes the window half the display width in pixels, e.g. 160 for a 320
        // px display.
        assertEquals(activity.resources.displayMetrics.widthPixels / 2, layoutDialog.window!!.attributes.width)
        // built without reAttachScreen: the presenter is not re-attached until the dialog closes
        assertFalse(activity.isNeedToReAttachScreen)
        layoutDialog.show()
        layoutDialog.dismiss()
        idle()
        assertTrue(activity.isNeedToReAttachScreen)
    }

    @Test
    fun dateAndTimePickersReturnTheChosenCalendar() {
        val activity = open()
        var chosen: Calendar? = null
        // With showTimePicker true, confirming the date opens a TimePickerDialog, and the listener
        // is called only after the time is confirmed, with date and time in one Calendar.
        val datePicker = activity.buildDefaultDatePickerDialog(Calendar.getInstance(), showTimePicker = true,
            listener = object : CvActivity.OnDateSelectedListener {
                override fun onDateSelected(date: Calendar) {
                    chosen = date
                }
            })
        datePicker.show()
        datePicker.updateDate(2021, Calendar.MARCH, 14)
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
        timePicker.updateTime(9, 26)
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val date = chosen!!
        // Calendar months are zero-based, so MARCH is 2; the seconds come out 0, not those of the
        // Calendar.getInstance() the picker started from.
        assertEquals(listOf(2021, Calendar.MARCH, 14, 9, 26, 0),
            listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map { date.get(it) })
    }

    @Test
    fun navigateWithExtras() {
        val activity = open()
        // Extras are name-value pairs: "x" goes in as a string extra and 3L as a long.
        activity.navigate(TestActivity::class.java, "name" to "x", "count" to 3L)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TestActivity::class.java.name, started.component!!.className)
        assertEquals("x", started.getStringExtra("name"))
        assertEquals(3L, started.getLongExtra("count", 0))
        // A List value is not accepted as an extra, and navigate throws MobileAppException.
        assertThrows(MobileAppException::class.java) { activity.navigate(TestActivity::class.java, "list" to listOf(1)) }

        activity.navigateWithClearStack(TestActivity::class.java, true, true, "count" to 3, "id" to 4L)
        val cleared = shadowOf(activity).nextStartedActivity
        assertEquals(3, cleared.getIntExtra("count", 0))
        assertEquals(4L, cleared.getLongExtra("id", 0))
        // The whole flag word is compared, so exactly NEW_TASK and CLEAR_TASK are set, and the
        // current activity is finishing; the Int 3 travels as an int extra.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, cleared.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionIsRequestedOnlyWhileMissing() {
        val activity = open()
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // true means a request was made, with the given request code 7, and requesting does not
        // set the reattach flag.
        assertTrue(activity.requestPermissionIfNeeded(7, permissions))
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)
        assertFalse(activity.isNeedToReAttachScreen)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // Once the permission is granted, nothing is requested and false is returned.
        assertFalse(activity.requestPermissionIfNeeded(8, permissions))
    }

    @Test
    fun deprecatedVersionDialogOnNotSupportedVersionFault() {
        val activity = open()
        val builder = BackendExceptionBuilder()
        // A FORBIDDEN fault shows no dialog; only NOT_SUPPORTED_VERSION brings up the
        // deprecated-version dialog.
        EventBus.getDefault().post(builder.build(BackendExceptionBuilder.FORBIDDEN))
        idle()
        assertNull(ShadowDialog.getLatestDialog())

        EventBus.getDefault().post(builder.build(BackendExceptionBuilder.NOT_SUPPORTED_VERSION))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as DeprecatedVersionDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The store page opened is the one for the package TestActivity passed to
        // initDeprecatedVersionDialog.
        assertEquals("market://details?id=hu.belnenia.ats_ble", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun longBackPressSharesLogsOnlyInDebugBuilds() {
        val activity = open()
        val longBack = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // buildTypeIsDebug is a static switch; while it is false the long press is not handled,
        // and nothing is started or toasted.
        CvApplication.buildTypeIsDebug = false
        assertFalse(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, longBack))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())

        CvApplication.buildTypeIsDebug = true
        assertTrue(activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, longBack))
        // the share chooser on a phone; a host without the logcat program gets the failure toast
        val chooser = shadowOf(activity).nextStartedActivity
        assertTrue(chooser?.action == Intent.ACTION_CHOOSER || ShadowToast.getTextOfLatestToast() == "Cannot send log files")
    }
}
