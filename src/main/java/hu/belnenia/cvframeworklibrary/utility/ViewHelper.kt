/*
 * Converts dp to pixels, reads the screen width and the navigation bar height, and shows or hides
 * the soft keyboard for one EditText through the input method service.
 */
package hu.belnenia.cvframeworklibrary.utility

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Size conversions and soft keyboard helpers shared by the screens and input components.
 */
object ViewHelper {

    /**
     * Uses the system display metrics rather than a Context's and truncates the result, so at
     * density 1.5 a value of 3 dp becomes 4.5 and then 4 pixels.
     */
    fun dpToPixel(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics).toInt()

    fun showKeyboardOn(editText: EditText) {
        // The view is focused first so the soft input has a view to attach to.
        editText.requestFocus()
        inputMethodManager(editText.context).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboardOn(editText: EditText) {
        inputMethodManager(editText.context).hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * 0 when the system has no navigation bar height resource.
     */
    fun getSystemNavigationBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
