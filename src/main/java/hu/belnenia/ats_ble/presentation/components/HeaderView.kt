/*
 * Builds a screen header from the component_header layout: a title and back, settings, edit, logo
 * and calibration images. Title and visibility come from the HeaderView XML attributes, read after
 * inflation. A click calls the registered listener if there is one; otherwise back, settings and
 * calibration act on the hosting CvActivity, and edit does nothing.
 */
package hu.belnenia.ats_ble.presentation.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import hu.belnenia.ats_ble.BuildConfig
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.presentation.calibrationsettings.CalibrationSettingsActivity
import hu.belnenia.ats_ble.presentation.settings.SettingsActivity
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity

class HeaderView: ConstraintLayout {
    private var attrs: AttributeSet? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
        // This is assigned after init(), so init() saw null here. The readXmlAttrs call below
        // applies the attributes once inflation has created the child views it looks up.
        this.attrs = attrs
        readXmlAttrs(attrs)
    }

    private fun init() {
        // This inflates into the header itself, so every findViewById here resolves against its
        // children; it must run before any lookup.
        inflate(context, R.layout.component_header, this)
        attrs?.let {
            readXmlAttrs(it)
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            // A set listener replaces the default entirely. Without one, the context must be a
            // CvActivity, or the cast throws ClassCastException on click.
            backListener?.onBackClicked() ?: (context as CvActivity).onBackPressed()
        }

        findViewById<ImageView>(R.id.ivSettings).setOnClickListener {
            settingsListener?.onSettingsClicked() ?: (context as CvActivity).navigate(SettingsActivity::class.java)
        }

        findViewById<ImageView>(R.id.ivEdit).setOnClickListener {
            // There is no fallback, so edit clicks without a listener are ignored.
            editListener?.onEditClicked()
        }

        findViewById<ImageView>(R.id.ivCalibration).setOnClickListener {
            calibrationSettingsListener?.onSettingsClicked() ?: (context as CvActivity).navigate(
                CalibrationSettingsActivity::class.java)
        }
    }

    fun isEditButtonVisible() : Boolean = findViewById<ImageView>(R.id.ivEdit).visibility == View.VISIBLE

    private fun readXmlAttrs(attrs: AttributeSet) {
        // With 0 for defStyleAttr and defStyleRes, only the XML and the theme supply values.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.HeaderView, 0, 0)
        findViewById<TextView>(R.id.tvTitle).text = array.getString(R.styleable.HeaderView_hvTitle)
        // Each flag defaults to false, so an absent attribute hides its view. Back, logo and
        // calibration use GONE and give up their space; settings and edit use INVISIBLE and keep
        // theirs.
        findViewById<ImageView>(R.id.ivBack).visibility = if(array.getBoolean(R.styleable.HeaderView_hvIsBackButtonVisible, false)) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.ivSettings).visibility = if(array.getBoolean(R.styleable.HeaderView_hvIsSettingsButtonVisible, false)) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.ivEdit).visibility = if(array.getBoolean(R.styleable.HeaderView_hvIsEditButtonVisible, false)) View.VISIBLE else View.INVISIBLE
        findViewById<ImageView>(R.id.ivLogo).visibility = if(array.getBoolean(R.styleable.HeaderView_hvIsLogoVisible, false)) View.VISIBLE else View.GONE
        // Both conditions must hold. For example, a true attribute in a build with
        // CALIBRATION_MODE off still gives GONE.
        findViewById<ImageView>(R.id.ivCalibration).visibility = if(array.getBoolean(R.styleable.HeaderView_hvIsCalibrationButtonVisible, false) && BuildConfig.CALIBRATION_MODE) View.VISIBLE else View.GONE
        array.recycle()
    }

    fun setTitle(text: String) {
        findViewById<TextView>(R.id.tvTitle).text = text
    }

    private var backListener: BackListener? = null
    interface BackListener {
        fun onBackClicked()
    }
    fun setOnBackClickListener(listener: BackListener) {
        backListener = listener
    }

    private var settingsListener: SettingsListener? = null
    interface SettingsListener {
        fun onSettingsClicked()
    }
    fun setOnSettingsListener(listener: SettingsListener) {
        settingsListener = listener
    }

    private var editListener: EditListener? = null
    interface EditListener {
        fun onEditClicked()
    }
    fun setOnEditListener(listener: EditListener) {
        editListener = listener
    }

    private var calibrationSettingsListener: CalibrrationSettingsListener? = null
    interface CalibrrationSettingsListener {
        fun onSettingsClicked()
    }

    /**
     * This uses INVISIBLE, as the XML path does, so hiding keeps the slot and the header does not
     * shift.
     */
    fun hideEditButton() {
        findViewById<ImageView>(R.id.ivEdit).visibility = View.INVISIBLE
    }

    fun showEditButton() {
        findViewById<ImageView>(R.id.ivEdit).visibility = View.VISIBLE
    }
}
