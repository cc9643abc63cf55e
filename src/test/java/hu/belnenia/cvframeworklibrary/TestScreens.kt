// Test-only screens that exercise the framework's screen base: a CvActivity and a CvFragment, each
// with its own CvPresenter, and an EventBus subscriber that records what it receives.
package hu.belnenia.cvframeworklibrary

import android.view.View
import android.widget.FrameLayout
import com.google.android.material.snackbar.Snackbar
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity
import hu.belnenia.cvframeworklibrary.presentation.base.CvFragment
import hu.belnenia.cvframeworklibrary.presentation.base.CvPresenter

class TestPresenter : CvPresenter()

class TestActivity : CvActivity() {
    /**
     * Overridden as public so the tests can read the presenter's attached screen.
     */
    public override val presenter = TestPresenter()
    val shownMessages = ArrayList<String>()

    override fun initContent() {
        setContentView(FrameLayout(this).apply { id = View.generateViewId() })
        // The package name given here is the one the deprecated-version test expects in the market
        // link.
        initDeprecatedVersionDialog("Old version", "Update it", "Store", "hu.belnenia.ats_ble", false)
    }

    override fun showMessage(message: String, isIndefinite: Boolean, backgroundColor: Int?, messageColor: Int?, buttonColor: Int?, duration: Int?): Snackbar? {
        // The message is recorded before delegating, so every call is counted, even one whose base
        // call returns null.
        shownMessages.add(message)
        return super.showMessage(message, isIndefinite, backgroundColor, messageColor, buttonColor, duration)
    }
}

class TestFragment : CvFragment() {
    override val layout = R.layout.component_button
    public override val presenter = TestPresenter()
    override fun initContent() {}
}

/** Records every event posted on the bus it is registered with (delivered on the posting thread). */
class EventRecorder {
    val events = ArrayList<Any>()
    fun onEvent(event: Any) {
        events.add(event)
    }
}
