/*
 * A composite text input that inflates its own layout around an EditText and reports blank text as
 * null. Once the layout exists, XML attributes can switch it to masked password entry. Focus
 * toggles a red bottom border, isEditable toggles read-only display, and configureNameLengthCheck
 * adds an optional byte-length error.
 */
package hu.belnenia.ats_ble.presentation.components

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.InputTypes
import hu.belnenia.cvframeworklibrary.presentation.component.CvEditText
import hu.belnenia.cvframeworklibrary.utility.ViewHelper
import kotlinx.android.synthetic.main.component_inputfield.view.*

class InputField : ConstraintLayout {

    // The getter reads the EditText live, so typed text is returned, and whitespace-only content
    // comes back as null.
    var text: String? = null
        get() = if (editText.text.toString().isBlank()) null else
            editText.text.toString()
        set(value) {
            // Blank input becomes null, so setting "   " clears the EditText instead of writing
            // spaces.
            field = if (value != null && value.isBlank()) null else value
            editText.setText(field)
        }

    var isEditable: Boolean = true
        set(value) {
            // Turning off focus and the cursor makes the field read-only while its text stays
            // visible.
            editText.isFocusable = value
            editText.isFocusableInTouchMode = value
            editText.isCursorVisible = value
            field = value
        }

    private var attrs: AttributeSet? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.attrs = attrs
        // This body runs after init, so editText is already inflated when the attributes are
        // applied.
        readXmlAttrs(attrs)
    }

    constructor(context: Context) : super(context)

    init {
        View.inflate(context, R.layout.component_inputfield, this)
        attrs?.let {
            readXmlAttrs(it)
        }
        // Shows the red bottom border only while focused, and a transparent background otherwise.
        editText.setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                editText.setBackgroundResource(if (hasFocus) R.drawable.border_bottom_red else R.color.transparent)
            }
        })
    }

    private fun readXmlAttrs(attrs: AttributeSet) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.InputField, 0, 0)
        // ifInputType holds an ordinal of InputTypes. The default of -1 means the attribute is
        // absent, and values out of range are ignored.
        val inputType = typedArray.getInt(R.styleable.InputField_ifInputType, -1)

        if (inputType >= 0 && inputType < InputTypes.values().size) {
            when (InputTypes.values()[inputType]) {
                // Masks the input and turns off long-press on the field.
                InputTypes.PASSWORD -> {
                    this.editText.isLongClickable = false
                    this.editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }
                else -> {

                }
            }
        }
        // Recycle only after every attribute has been read, because the TypedArray must not be
        // used afterwards.
        typedArray.recycle()
    }

    fun focus() {
        ViewHelper.showKeyboardOn(editText)
    }

    fun configureNameLengthCheck() {
        tvError.text = context.getString(R.string.error_name_too_long)
        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Counts UTF-8 bytes, not characters. Ten 'é' letters take 20 bytes and show the
                // error, while nineteen ASCII letters do not. Each call adds another watcher.
                tvError.visibility = if (s.toString().toByteArray(Charsets.UTF_8).size > 19) VISIBLE else GONE
            }

            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })
    }
}
