/*
 * Builds the settings screen and passes user changes to the injected presenter, which sends stored
 * values back through showContent and showCardNumber. initContent wires the language and
 * calibration spinners, the tap-threshold seek bar, the gesture dialog and the info link. Because
 * showContent later sets the spinner positions, the selection listeners compare against the
 * presenter's current values before saving. Globals.ROLE decides whether the calibration and
 * card-number rows appear, and ADMIN hides both.
 */
package hu.belnenia.ats_ble.presentation.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.CalibrationDistance
import hu.belnenia.ats_ble.model.Language
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.model.SettingsModel
import hu.belnenia.ats_ble.presentation.base.BaseActivity
import hu.belnenia.ats_ble.presentation.calibration.CalibrationActivity
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper
import kotlinx.android.synthetic.main.activity_settings.*
import org.koin.android.ext.android.inject

class SettingsActivity : BaseActivity(), ISettingsActivity {
    /**
     * Resolved lazily from Koin on first access.
     */
    override val presenter by inject<ISettingsPresenter>()

    override fun initContent() {
        setContentView(R.layout.activity_settings)

        // The calibration row's label uses the present-mode string, and tapping it opens
        // CalibrationActivity rather than changing the spinner.
        tvChooseCalibrationDistance.text = getString(R.string.present_mode)
        tvChooseCalibrationDistance.setOnClickListener { navigate(CalibrationActivity::class.java) }
        tvGestureMode.setOnClickListener { showGestureConfirmationDialog() }
        compEncryption.findViewById<TextView>(R.id.tvCheckBoxTitle).text = getString(R.string.encryption)

        // Array order is the spinner position order and must match Language.values() order,
        // because the listener below turns a position directly into an enum constant.
        val languages = arrayOf(
            getString(R.string.hungarian),
            getString(R.string.english)
        )
        // Same rule as the language list: positions 0 to 3 index CalibrationDistance.values(), and
        // showContent maps OFF, NEAR, MID and FAR back to 0 to 3.
        val calibration_distances = arrayOf(
            getString(R.string.calibration_distance_off),
            getString(R.string.calibration_distance_near),
            getString(R.string.calibration_distance_mid),
            getString(R.string.calibration_distance_far)
        )

        val languageAdapter = ArrayAdapter(
            this,
            R.layout.component_spinner_visible_item,
            R.id.spinnerItemTitle,
            languages
        )
        languageAdapter.setDropDownViewResource(R.layout.component_spinner_dropdown_item)
        spChooseLanguage.adapter = languageAdapter
        spChooseLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Spinners also report selections made during layout and by showContent's
                // setSelection. Comparing with the presenter's value keeps a restored choice from
                // being saved again, so only a real change is saved.
                if (presenter.selectedLanguage != Language.values()[position]) {
                    presenter.saveLanguage(applicationContext, Language.values()[position])
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {}
        }

        val calibration_distance_adapter = ArrayAdapter(
            this,
            R.layout.component_spinner_visible_item,
            R.id.spinnerItemTitle,
            calibration_distances
        )
        calibration_distance_adapter.setDropDownViewResource(R.layout.component_spinner_dropdown_item)
        spChooseCalibrationDistancce.adapter = calibration_distance_adapter
        spChooseCalibrationDistancce.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Same guard as the language spinner, so restoring the stored distance does not
                // call saveCalibrationDistance.
                if (presenter.selectedCalibrationDistance != CalibrationDistance.values()[position]) {
                    presenter.saveCalibrationDistance(CalibrationDistance.values()[position])
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
        // Admins get no calibration choice, so the label, spinner and their separator are hidden
        // together.
        if (Globals.ROLE == Role.ADMIN) {
            tvChooseCalibrationDistance.visibility = View.GONE
            spChooseCalibrationDistancce.visibility = View.GONE
            secondSeparator.visibility = View.GONE
        }
        // Displayed threshold is the progress offset by 10
        sbTapModeThreshold.max = 90
        sbTapModeThreshold.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Shows progress plus Globals.minTreshold and saves that number. With max 90, the
            // saved range is minTreshold to minTreshold + 90. fromUser is not checked, so progress
            // changes made in code are saved too.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvTapThresholdValue.text = (progress + Globals.minTreshold).toString()
                if (tvTapThresholdValue.text.toString().isNotBlank()) presenter.saveTapTresholdValue(
                    tvTapThresholdValue.text.toString().toInt()
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        clInfo.setOnClickListener {
            // Opens the info page in a browser. It picks the Hungarian page when LanguageHelper's
            // current language equals Language.HU's name, ignoring case, and the English page
            // otherwise.
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    if (LanguageHelper.getActualLanguage().equals(Language.HU.name, true))
                        "https://company.example"
                    else
                        "https://company.example/en"
                )
            )
            startActivity(browserIntent)
        }
    }


    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes") { _, _ -> startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton("No") { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    private fun showGestureConfirmationDialog() {
        // buildDialog comes from BaseActivity, and its result is cast to AlertDialog so a positive
        // button can be attached before show. Turning the mode on reveals the threshold title,
        // value and seek bar, then saves gesture mode as true.
        buildDialog(null, getString(R.string.gesture_mode_dialog_title),
                getString(R.string.gesture_mode_dialog_description), null, false, false
        ).let {
            (it as AlertDialog).setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.turn_on)) { _, _ ->
                tvTapThresholdTitle.visibility = View.VISIBLE
                tvTapThresholdValue.visibility = View.VISIBLE
                sbTapModeThreshold.visibility = View.VISIBLE
                presenter.saveGestureMode(true)
                it.dismiss()
            }
            it.show()
        }
    }

    override fun showContent(settingsModel: SettingsModel?, macAddress: ByteArray) {
        // A null model leaves the spinners untouched. Positions come from the presenter's selected
        // values, not from settingsModel, and a null selection falls back to position 0
        // (Hungarian, Off).
        if (settingsModel == null) return
        spChooseLanguage.setSelection(
            when (presenter.selectedLanguage) {
                Language.HU -> 0
                Language.EN -> 1
                null -> 0
            }
        )
        spChooseCalibrationDistancce.setSelection(
            when (presenter.selectedCalibrationDistance) {
                CalibrationDistance.OFF -> 0
                CalibrationDistance.NEAR -> 1
                CalibrationDistance.MID -> 2
                CalibrationDistance.FAR -> 3
                null -> 0
            })
    }

    override fun onBackPressed() {
        // The presenter is told before super.onBackPressed, so it runs while this screen is still
        // open.
        presenter.backPressed()

        super.onBackPressed()
    }

    override fun showCardNumber(cardNumber: String) {
        // Admins never see the card number: its title, value and separator are hidden, and no
        // long-press copy is registered.
        if (Globals.ROLE == Role.ADMIN) {
            tvCardNumberTitle.visibility = View.GONE
            tvCardNumberNumber.visibility = View.GONE
            firstSeparator.visibility = View.GONE
            return
        }
        tvCardNumberNumber.text = cardNumber
        // A long press copies through the presenter and confirms with a toast. Returning true
        // consumes the press, so no normal click follows.
        tvCardNumberNumber.setOnLongClickListener {
            presenter.copyToClipBoardCardNumber()
            Toast.makeText(this,getString(R.string.card_number_copied), Toast.LENGTH_SHORT).show()
            true
        }
    }
}
