/*
 * Shows the calibration ranges as seven seekbars and saves each bar's value as it moves.
 * initContent inflates the layout and gives every bar a listener. The listener passes the raw
 * progress to the presenter, which converts it, stores it and returns the converted number for the
 * bar's value text. showContent maps stored values back to progress with the inverse formulas.
 * Setting progress there fires the listeners when it changes the bar, so the texts fill in and the
 * same values are saved again. onPause asks the presenter to log the settings.
 */
package hu.belnenia.ats_ble.presentation.calibrationsettings

import android.widget.SeekBar
import android.widget.TextView
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.CalibrationModel
import hu.belnenia.ats_ble.presentation.base.BaseActivity
import hu.belnenia.cvframeworklibrary.presentation.base.ICvPresenter
import org.koin.android.ext.android.inject

/**
 * A kalibráció beállítás (hatótávolság) képernyő
 */

class CalibrationSettingsActivity : BaseActivity(), ICalibrationSettingsActivity {

    /**
     * The presenter is supplied by Koin and is also the screen's presenter, so the base screen
     * and these listeners share one instance.
     */
    override val presenter: ICalibrationSettingsPresenter by inject()


    /**
     * The layout must be inflated first so the findViewById lookups below find the bars. The
     * listeners ignore fromUser, so progress set from showContent is saved just as a drag is.
     * These listeners must be attached before showContent runs, or its progress changes would not
     * refresh the value texts.
     */
    override fun initContent() {

        setContentView(R.layout.activity_calibration_settings)
        // Near, mid and far share one conversion: the presenter saves -30 minus progress, so
        // progress 10 is stored and shown as -40.
        findViewById<SeekBar>(R.id.sBNear).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvNearValue).text = presenter.saveNear(progress).toString()
            }

            // Only progress changes matter here, and the value is saved on every change rather
            // than when a drag ends.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
        findViewById<SeekBar>(R.id.sbMid).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvMidValue).text = presenter.saveMid(progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
        findViewById<SeekBar>(R.id.sbFar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvFarValue).text = presenter.saveFar(progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
        // Invisible and reopen use a base of -40 instead: progress 20 is stored and shown as -60.
        findViewById<SeekBar>(R.id.sbInvisible).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvInvisibleValue).text = presenter.saveInvisible(progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
        findViewById<SeekBar>(R.id.sbReOpen).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvReOpenValue).text = presenter.saveReOpen(progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
        // The counter is offset by one, so progress 0 is stored and shown as 1.
        findViewById<SeekBar>(R.id.sbOpenCounter).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvOpenCounterValue).text = presenter.saveOpenCounter(progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
        // This bar goes through saveOpenTime, which stores the value as the model's reOpenTime.
        findViewById<SeekBar>(R.id.sbReOpenTime).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvReOpenTimeValue).text = presenter.saveOpenTime(progress).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // not needed
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // not needed
            }
        })
    }

    /**
     * Inverts the presenter formulas. Near, mid and far use progress = -(stored + 30), so a stored
     * -40 gives progress 10. Invisible and reopen use progress = -(stored + 40), so a stored -60
     * gives progress 20.
     */
    override fun showContent(calibrationModel: CalibrationModel) {
        findViewById<SeekBar>(R.id.sBNear).progress =
            (calibrationModel.near + 75 - 45) * -1
        findViewById<SeekBar>(R.id.sbMid).progress =
            (calibrationModel.mid + 75 - 45) * -1
        findViewById<SeekBar>(R.id.sbFar).progress =
            (calibrationModel.far + 75 - 45) * -1
        findViewById<SeekBar>(R.id.sbInvisible).progress =
            (calibrationModel.invisible + 90 - 50) * -1
        findViewById<SeekBar>(R.id.sbReOpen).progress =
            (calibrationModel.reOpen + 90 - 50) * -1
        // Time and counter are stored one above their progress, so a stored 1 maps to progress 0.
        findViewById<SeekBar>(R.id.sbReOpenTime).progress = calibrationModel.reOpenTime - 1
        findViewById<SeekBar>(R.id.sbOpenCounter).progress = calibrationModel.openCounter - 1
        // at progress 0 the listener is not called, so the value texts are set here
        if ((calibrationModel.near + 75 - 45) * -1 == 0) {
            // -30, -40 and 1 are exactly what the presenter formulas return at progress 0, so
            // these texts match what a listener would have shown.
            findViewById<TextView>(R.id.tvNearValue).text = (-30).toString()
        }
        if ((calibrationModel.mid + 75 - 45) * -1 == 0) {
            findViewById<TextView>(R.id.tvMidValue).text = (-30).toString()
        }
        if ((calibrationModel.far + 75 - 45) * -1 == 0) {
            findViewById<TextView>(R.id.tvFarValue).text = (-30).toString()
        }
        if ((calibrationModel.invisible + 90 - 50) * -1 == 0) {
            findViewById<TextView>(R.id.tvInvisibleValue).text = (-40).toString()
        }
        if ((calibrationModel.reOpen + 90 - 50) * -1 == 0) {
            findViewById<TextView>(R.id.tvReOpenValue).text = (-40).toString()
        }
        if (calibrationModel.reOpenTime - 1 == 0) {
            findViewById<TextView>(R.id.tvReOpenTimeValue).text = 1.toString()
        }
        if (calibrationModel.openCounter - 1 == 0) {
            findViewById<TextView>(R.id.tvOpenCounterValue).text = 1.toString()
        }
    }

    /**
     * Runs after super.onPause each time the screen leaves the foreground. It forwards to the
     * presenter, which calls the interactor's logSettings.
     */
    override fun onPause() {
        super.onPause()
        presenter.logCalibrationSettings()
    }

}
