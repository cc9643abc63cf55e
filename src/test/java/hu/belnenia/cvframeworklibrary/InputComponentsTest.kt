/*
 * Tests the framework's input components inside a TestActivity that is built fresh for each test.
 * CvEditText and CvAutoComplete take a clear drawable from their attributes and must empty the
 * field when a tap lands on it. CvViewPager must return the fragment of its current page. The show
 * and tap helpers lay fields out at a fixed size, so the pixel offsets in the tests hit known
 * spots.
 */
package hu.belnenia.cvframeworklibrary

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentPagerAdapter
import hu.belnenia.cvframeworklibrary.presentation.component.CvAutoComplete
import hu.belnenia.cvframeworklibrary.presentation.component.CvEditText
import hu.belnenia.cvframeworklibrary.presentation.component.CvViewPager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class InputComponentsTest {

    private lateinit var controller: ActivityController<TestActivity>
    /**
     * A getter, so it always returns the activity of the current controller.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        stopKoin()
    }

    /**
     * Every field gets 400x100 px; tap offsets such as 2 and 398 rely on that width. Idling the
     * main looper lets layout run before any tap.
     */
    private fun show(vararg views: View) {
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        views.forEach { column.addView(it, LinearLayout.LayoutParams(400, 100)) }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(column)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger lifted [dx] pixels from the field's left edge, at half its height. */
    private fun tap(field: EditText, dx: Int) {
        // The y offset of 50 is half of the 100 px height that show gives each field.
        val location = IntArray(2).also { field.getLocationOnScreen(it) }
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (location[0] + dx).toFloat(), (location[1] + 50).toFloat(), 0))
    }

    @Test
    fun clearButtonFromTheAttributesEmptiesTheFieldOnATap() {
        val leftClear = Robolectric.buildAttributeSet().addAttribute(R.attr.leftClear, "@drawable/favourite").build()
        val rightClear = Robolectric.buildAttributeSet().addAttribute(R.attr.rightClear, "@drawable/favourite").build()
        val editText = CvEditText(activity, leftClear).apply { setText("card") }
        val autoComplete = CvAutoComplete(activity, rightClear, 0).apply { setText("door") }
        show(editText, autoComplete)

        // A tap at 200 px, mid-field, hits no drawable and leaves the text.
        tap(editText, 200)
        assertEquals("card", editText.text.toString())
        // A tap 2 px from the left edge lands on the left clear drawable.
        tap(editText, 2)
        assertEquals("", editText.text.toString())
        // A tap at 398 of 400 px lands on the right clear drawable.
        tap(autoComplete, 398)
        assertEquals("", autoComplete.text.toString())
        // rightClear puts the drawable in the end slot, which is index 2 of start, top, end,
        // bottom.
        assertNotNull(CvEditText(activity, rightClear, 0).compoundDrawablesRelative[2])
    }

    @Test
    fun viewPagerReturnsTheSelectedCvFragment() {
        val pages = listOf(TestFragment(), TestFragment())
        // The pager needs a view id because FragmentPagerAdapter names its fragments after the
        // container id.
        val pager = CvViewPager(activity).apply { id = View.generateViewId() }
        pager.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            override fun getItem(position: Int) = pages[position]
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(pager, FrameLayout.LayoutParams(400, 400))
        pager.currentItem = 1
        // Idling lets the adapter commit its fragments before the lookup.
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(pages[1], pager.getSelectedFragment(activity.supportFragmentManager))
    }
}
