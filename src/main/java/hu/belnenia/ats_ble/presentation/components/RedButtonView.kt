/*
 * A clickable view that inflates a button layout and takes its label from the rbText XML
 * attribute. It forwards taps on the inner text view to one registered ClickListener.
 */
package hu.belnenia.ats_ble.presentation.components

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import hu.belnenia.ats_ble.R
import kotlinx.android.synthetic.main.component_button.view.*

class RedButtonView : ConstraintLayout {

    private var clickListener: ClickListener? = null
    private var attrs: AttributeSet? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.attrs = attrs
        readXmlAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.attrs = attrs
        readXmlAttrs(attrs)
    }

    constructor(context: Context) : super(context)

    init {
        View.inflate(context, R.layout.component_button, this)
        attrs?.let {
            readXmlAttrs(it)
        }
        // Taps do nothing until setOnButtonClickListener has stored a listener.
        tvText.setOnClickListener {
            clickListener?.onClickListener()
        }
    }

    private fun readXmlAttrs(attrs: AttributeSet) {
        val typedArray: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.RedButtonView, 0, 0)
        // getString gives null when rbText is not set, so the label stays empty.
        this.tvText.text = typedArray.getString(R.styleable.RedButtonView_rbText)
        typedArray.recycle()
    }

    fun setOnButtonClickListener(listener: ClickListener) {
        // Only one listener is kept, so a later call replaces the earlier one.
        this.clickListener = listener
    }

    interface ClickListener {
        fun onClickListener()
    }
}
