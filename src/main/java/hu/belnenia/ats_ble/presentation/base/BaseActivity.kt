package hu.belnenia.ats_ble.presentation.base

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.TypeFace
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity

/**
 * The suppression is there because showMessage ignores every parameter except message.
 */
@Suppress("UNUSED_PARAMETER")
abstract class BaseActivity : CvActivity(), IBaseScreen {

    /**
     * The status bar is set up right after the framework's onCreate, so every subclass gets it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureStatusBar()
    }

    /**
     * Privát metódus, mely alapértelmezetten beállítja a status bart. Ha új api elérhető, nem ír felül semmit,
     * ha régebbi, akkor piros színt állít be
     */
    private fun configureStatusBar() {
        // From API 23 (M) on, nothing is overridden. Older versions always get the red status bar
        // colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            window.statusBarColor = ContextCompat.getColor(this, R.color.red)
    }

    /**
     * EN:
     * @param typeFace font type - chosen by the TypeFace enum
     * @param view the given TextView's font will be changed
     *
     * HU:
     * @param typeFace font típus - TypeFace enum szerint adjuk meg
     * @param view a megadott TextView betűtípusa változik meg
     */
    fun changeFontTypeTo(typeFace: TypeFace, view: TextView) {
        // A new Typeface is loaded from the asset file on every call. The when covers every
        // TypeFace value, so adding a value will not compile until a font is mapped here.
        val tf: Typeface = when (typeFace) {
            TypeFace.LIGHT -> Typeface.createFromAsset(assets, "fonts/helvetica_light.ttf")
            TypeFace.NORMAL -> Typeface.createFromAsset(assets, "fonts/helvetica.ttf")
        }
        view.typeface = tf
    }

    override fun showMessage(message: String, isIndefinite: Boolean,
                             backgroundColor: Int?, messageColor: Int?,
                             buttonColor: Int?, duration: Int?): Snackbar? {

        // The snackbar is anchored to the window's content view and is always short. The method
        // returns null, not the snackbar.
        val snackBar = Snackbar.make(findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_SHORT)
        snackBar.show()

        return null
    }
}
