/*
 * Screen that starts a device calibration and shows a non-cancelable progress dialog while it
 * runs. Button taps go to the presenter, which decides whether the dialog opens. The presenter
 * later closes it through hideCalibratingDialog. Every way out of the dialog (cancel, finish or
 * error) also leaves this screen.
 */
package hu.belnenia.ats_ble.presentation.calibration

import android.app.Dialog
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.presentation.base.BaseActivity
import hu.belnenia.ats_ble.presentation.components.HeaderView
import hu.belnenia.ats_ble.presentation.components.ImageAnimationView
import hu.belnenia.ats_ble.presentation.components.RedButtonView
import hu.belnenia.cvframeworklibrary.presentation.base.ICvPresenter
import org.koin.android.ext.android.inject

class CalibrationActivity : BaseActivity(), ICalibrationActivity {

    override val presenter: ICalibrationPresenter by inject()

    /**
     * Held as a field so the cancel button and hideCalibratingDialog can dismiss the same
     * instance.
     */
    private var calibratingDialog: Dialog? = null

    override fun initContent() {
        setContentView(R.layout.activity_calibration)

        // The presenter may refuse with a toast when no filtered device exists, so the dialog is
        // not opened here.
        findViewById<RedButtonView>(R.id.btnCalibrate).apply {
            setOnButtonClickListener(object : RedButtonView.ClickListener {
                override fun onClickListener() {
                    presenter.calibrationClicked()
                }
            })
        }

        findViewById<HeaderView>(R.id.header).apply {
            setOnBackClickListener(object : HeaderView.BackListener {
                override fun onBackClicked() {
                    // The presenter is told first so the calibration is flagged unsaved before the
                    // screen closes.
                    presenter.backArrowClicked()
                    onBackPressed()
                }
            })
        }
    }

    override fun showCalibratingDialog() {
        // Not cancelable, so only the cancel button or the presenter can close it.
        calibratingDialog = buildDialog(R.layout.component_calibrating_dialog, isCancelable = false)

        calibratingDialog!!.findViewById<ImageAnimationView>(R.id.calibratingAnimation).apply {
            setImages(R.drawable.process_calibrate_1,
                R.drawable.process_calibrate_2,
                R.drawable.process_calibrate_3,
                null)
        }

        calibratingDialog!!.findViewById<RedButtonView>(R.id.btnCancel).apply {
            setOnButtonClickListener(object : RedButtonView.ClickListener {
                override fun onClickListener() {
                    presenter.cancelCalibrating()
                    // Dismissed before leaving so the dialog window does not outlive the activity.
                    calibratingDialog!!.dismiss()
                    onBackPressed()
                }
            })
        }

        // Skipped when the activity is already finishing, where showing a window would fail.
        if (!isFinishing) {
            calibratingDialog!!.show()
        }
    }

    override fun hideCalibratingDialog() {
        // A safe call, since the presenter may call this on an error before any dialog was built.
        calibratingDialog?.dismiss()
        onBackPressed()
    }
}
