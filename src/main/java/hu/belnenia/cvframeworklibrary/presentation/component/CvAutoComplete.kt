/*
 * An autocomplete field that can show a clear icon at its start or end edge and offers suggestions
 * at any text length. Icons come from the leftClear and rightClear XML attributes or from
 * configureClearButton. The configured side is kept in clearButton so that setClearButtonVisible
 * can hide the icon and later restore it. onTouchEvent checks whether a released tap landed on the
 * visible icon and, if so, clears the text.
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
import android.widget.AutoCompleteTextView
import androidx.annotation.DrawableRes
import hu.belnenia.cvframeworklibrary.R
import hu.belnenia.cvframeworklibrary.utility.ViewHelper

@SuppressLint("AppCompatCustomView")
@Suppress("MemberVisibilityCanBePrivate", "unused")
open class CvAutoComplete: AutoCompleteTextView {

    /**
     * Property initializers run before the secondary constructor bodies, so this is already set
     * when readXmlAttrs calls configureClearButton.
     */
    private val clearIconPadding: Int = ViewHelper.dpToPixel(4)
    /**
     * Holds the side (Gravity.START or Gravity.END) and the drawable resource of the last
     * configured icon. It is kept when the icon is hidden, and when both sides are given the end
     * side wins.
     */
    private var clearButton: Pair<Int, Int>? = null
    private var attrs: AttributeSet? = null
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

    /**
     * Falls back to clearIconPadding only when the end padding is exactly 0: an end padding of 0
     * becomes 4dp in pixels, while 12px stays 12px.
     */
    private val rightClearIconPadding: Int
        get() = if (super.getPaddingEnd() == 0) clearIconPadding else super.getPaddingEnd()

    private val leftClearIconPadding: Int
        get() = if (super.getPaddingStart() == 0) clearIconPadding else super.getPaddingStart()

    fun isClearButtonVisible(): Boolean {
        return isClearButtonVisible
    }

    /**
     * Showing re-applies only the stored side. With nothing stored, the call returns before the
     * flag changes. Hiding removes both compound drawables but leaves clearButton intact.
     */
    fun setClearButtonVisible(value: Boolean) {
        if (value) {
            val clearButton = this.clearButton

            if (clearButton != null) {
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
        // Uses the CvEditText styleable, so both widgets accept the same leftClear and rightClear
        // attributes.
        val typedArray: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CvEditText, 0, 0)

        // A value of 0 means the attribute is absent, and that side is then passed as null.
        val clearLeftRes = typedArray.getResourceId(R.styleable.CvEditText_leftClear, 0)
        val clearRightRes = typedArray.getResourceId(R.styleable.CvEditText_rightClear, 0)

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
        val clearLeft: Drawable? = if (clearLeftRes != null) context.getDrawable(clearLeftRes) else null
        val clearRight: Drawable? = if (clearRightRes != null) context.getDrawable(clearRightRes) else null

        if (clearLeft != null) {
            // If both sides resolve, this is overwritten just below by the end side, so only one
            // side is remembered for re-showing.
            clearButton = Pair(Gravity.START, clearLeftRes!!)
        }

        if (clearRight != null) {
            clearButton = Pair(Gravity.END, clearRightRes!!)
        }

        // Replaces all compound drawables, so an icon set earlier on a side passed as null here is
        // removed.
        setCompoundDrawablesRelativeWithIntrinsicBounds(clearLeft, null, clearRight, null)
        compoundDrawablePadding = clearIconPadding

        // Only sides that received an icon switch to the clear-icon padding. The other sides keep
        // their current padding.
        setPaddingRelative(
            if (clearLeft != null) leftClearIconPadding else paddingStart,
            paddingTop,
            if (clearRight != null) rightClearIconPadding else paddingEnd,
            paddingBottom
        )
    }

    /**
     * The dropdown filters and appears at any text length, including empty, instead of waiting for
     * the threshold.
     */
    override fun enoughToFilter(): Boolean {
        return true
    }

    // A tap released on the clear icon empties the field and keeps the keyboard open
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        clearButton?.let {
            if (isEnabled) {
                if (event!!.action == MotionEvent.ACTION_UP) {
                    val location = intArrayOf(0, 0)
                    // The tap is compared in raw screen coordinates, so the view's on-screen
                    // origin is needed.
                    getLocationOnScreen(location)

                    val bounds: Rect
                    val left: Double
                    val top: Double
                    val right: Double
                    val bottom: Double

                    // Index 0 is the left drawable and index 2 the right. When both exist, only
                    // the left one is hit-tested.
                    if (compoundDrawables[0] != null) {
                        bounds = compoundDrawables[0]!!.bounds

                        val x = event.rawX

                        left = location[0].toDouble()
                        // The area spans the left padding plus the icon width. For example, a view
                        // at x 100 with padding 12 and icon width 48 gives a span of 100 to 160,
                        // over the full height.
                        right = left + leftClearIconPadding + bounds.width()
                        top = location[1].toDouble()
                        bottom = top + height

                        if (x >= left && x <= right && event.rawY >= top && event.rawY <= bottom) {
                            // On empty text the tap falls through, so the normal caret and focus
                            // handling still runs.
                            if (text.isEmpty()) {
                                return super.onTouchEvent(event)
                            }

                            setText("")
                            ViewHelper.showKeyboardOn(this)
                            // Consuming the release stops the base class from acting on it.
                            return true
                        }
                    } else if (compoundDrawables[2] != null) {
                        bounds = compoundDrawables[2]!!.bounds

                        val x = event.rawX

                        right = (location[0] + width).toDouble()
                        // For example, a view at x 100 with width 300, end padding 12 and icon
                        // width 48 gives a span of 340 to 400.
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

                return super.onTouchEvent(event)
            }
        }

        return super.onTouchEvent(event)
    }

    fun hideSuggestionList() {
        dismissDropDown()
    }
}
