/*
 * A text field that can carry a clear icon at its start or end and empties itself when that icon
 * is tapped. Construction passes the leftClear and rightClear attributes to configureClearButton.
 * That method sets the compound drawables and padding and stores the configured side in
 * clearButton. setClearButtonVisible removes the drawables and later re-applies them from that
 * stored pair. onTouchEvent reads the current compound drawables to decide whether a release
 * landed on the icon.
 */
package hu.belnenia.cvframeworklibrary.presentation.component

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText
import androidx.annotation.DrawableRes
import hu.belnenia.cvframeworklibrary.R
import hu.belnenia.cvframeworklibrary.utility.ViewHelper

@SuppressLint("AppCompatCustomView")
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class CvEditText : EditText {

    /**
     * This is 4dp in pixels. It is used both as the gap between the text and the icon and as the
     * fallback edge padding.
     */
    private val clearIconPadding: Int = ViewHelper.dpToPixel(4)
    private var clearButton: Pair<Int, Int>? = null
    private var attrs: AttributeSet? = null
    /**
     * Tracks only the shown state; onTouchEvent checks the drawables themselves, not this flag.
     */
    private var isClearButtonVisible = false

    constructor(context: Context) : super(context) {
        attrs?.let { readXmlAttrs(it) }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.attrs = attrs
        // Runs after super has applied the XML padding, which the padding getters then read.
        this.attrs?.let { readXmlAttrs(it) }
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        this.attrs?.let { readXmlAttrs(it) }
        this.attrs = attrs
        this.attrs?.let { readXmlAttrs(it) }
    }

    private val rightClearIconPadding: Int
        get() = if (super.getPaddingEnd() == 0) clearIconPadding else super.getPaddingEnd()

    /**
     * A nonzero start padding, whether set in XML or in code, is kept as is; zero becomes
     * clearIconPadding.
     */
    private val leftClearIconPadding: Int
        get() = if (super.getPaddingStart() == 0) clearIconPadding else super.getPaddingStart()

    fun isClearButtonVisible(): Boolean {
        return isClearButtonVisible
    }

    fun setClearButtonVisible(value: Boolean) {
        if (value) {
            val clearButton = this.clearButton

            if (clearButton != null) {
                // The stored pair holds a single side, so exactly one of these values is non-null.
                val clearLeftRes = if (clearButton.first == Gravity.START) clearButton.second else null
                val clearRightRes = if (clearButton.first == Gravity.END) clearButton.second else null
                configureClearButton(clearLeftRes, clearRightRes)
            } else {
                return
            }
        } else {
            configureClearButton(null, null)
        }
        this.isClearButtonVisible = value
    }

    private fun readXmlAttrs(attrs: AttributeSet) {
        val typedArray: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CvEditText, 0, 0)

        val clearLeftRes = typedArray.getResourceId(R.styleable.CvEditText_leftClear, 0)
        val clearRightRes = typedArray.getResourceId(R.styleable.CvEditText_rightClear, 0)

        // When neither attribute is set, nothing is configured and the flag stays false.
        if (clearLeftRes != 0 || clearRightRes != 0) {
            configureClearButton(
                if (clearLeftRes != 0) clearLeftRes else null,
                if (clearRightRes != 0) clearRightRes else null
            )
            isClearButtonVisible = true
        }
        typedArray.recycle()
    }

    fun configureClearButton(@DrawableRes clearLeftRes: Int? = null, @DrawableRes clearRightRes: Int? = null) {
        // getDrawable throws for an id that names no resource, so any non-null id passed here must
        // name a drawable.
        val clearLeft: Drawable? = if (clearLeftRes != null) context.getDrawable(clearLeftRes) else null
        val clearRight: Drawable? = if (clearRightRes != null) context.getDrawable(clearRightRes) else null

        if (clearLeft != null) {
            clearButton = Pair(Gravity.START, clearLeftRes!!)
        }

        if (clearRight != null) {
            clearButton = Pair(Gravity.END, clearRightRes!!)
        }

        setCompoundDrawablesRelativeWithIntrinsicBounds(clearLeft, null, clearRight, null)
        // This is applied even when both sides are null, so hiding the icon also leaves this gap.
        compoundDrawablePadding = clearIconPadding

        // For example, a start padding of 0 with a left icon becomes 4dp, while a start padding of
        // 20px stays 20px.
        setPaddingRelative(
            if (clearLeft != null) leftClearIconPadding else paddingStart,
            paddingTop,
            if (clearRight != null) rightClearIconPadding else paddingEnd,
            paddingBottom
        )
    }

    // A tap released on the clear icon empties the field and keeps the keyboard open
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        clearButton?.let {
            if (isEnabled) {
                // Only releases are tested, so press and move events keep their usual behaviour.
                if (event!!.action == MotionEvent.ACTION_UP) {
                    val location = intArrayOf(0, 0)
                    getLocationOnScreen(location)

                    val bounds: Rect
                    val left: Double
                    val top: Double
                    val right: Double
                    val bottom: Double

                    if (compoundDrawables[0] != null) {
                        bounds = compoundDrawables[0]!!.bounds

                        val x = event.rawX

                        left = location[0].toDouble()
                        right = left + leftClearIconPadding + bounds.width()
                        top = location[1].toDouble()
                        bottom = top + height

                        if (x >= left && x <= right && event.rawY >= top && event.rawY <= bottom) {
                            if (text.isEmpty()) {
                                return super.onTouchEvent(event)
                            }

                            // Clearing through setText also notifies any attached text-change
                            // listeners.
                            setText("")
                            ViewHelper.showKeyboardOn(this)
                            return true
                        }
                    } else if (compoundDrawables[2] != null) {
                        bounds = compoundDrawables[2]!!.bounds

                        val x = event.rawX

                        right = (location[0] + width).toDouble()
                        left = right - rightClearIconPadding - bounds.width()
                        top = location[1].toDouble()
                        bottom = top + height

                        if (x >= left && x <= right && event.rawY >= top && event.rawY <= bottom) {
                            if (text.isEmpty()) {
                                return super.onTouchEvent(event)
                            }

                            setText("")
                            ViewHelper.showKeyboardOn(this)
                            return true
                        }
                    }
                }

                // Non-release events and releases outside the icon reach the base EditText
                // unchanged.
                return super.onTouchEvent(event)
            }
        }

        return super.onTouchEvent(event)
    }
}
