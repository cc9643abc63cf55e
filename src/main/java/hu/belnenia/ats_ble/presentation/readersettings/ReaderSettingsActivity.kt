/*
 * Shows a reader's settings screen: its name, a password change form, a Wiegand type spinner and
 * two lists of LF and HF tag types, each with an enabled flag. The injected presenter fills the
 * screen through showData and drives the mismatch, auth, saving and reset dialogs through the show
 * and hide methods. The views start read-only, and only the header's edit action unlocks them and
 * reveals the save button. Save sends the current field values and the chosen Wiegand type to
 * presenter.saveClicked. The password section and both tag lists are collapsible: tapping a header
 * compares the current height with the collapsed dimension and animates to the other size.
 */
package hu.belnenia.ats_ble.presentation.readersettings

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.Config
import hu.belnenia.ats_ble.model.TagType
import hu.belnenia.ats_ble.presentation.base.BaseActivity
import hu.belnenia.ats_ble.presentation.components.HeaderView
import hu.belnenia.ats_ble.presentation.components.ImageAnimationView
import hu.belnenia.ats_ble.presentation.components.InputField
import hu.belnenia.ats_ble.presentation.components.RedButtonView
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.cvframeworklibrary.presentation.component.CvEditText

import org.koin.android.ext.android.inject

class ReaderSettingsActivity : BaseActivity(), IReaderSettingsActivity {

    /**
     * Resolved lazily by Koin on first access; every user action on this screen is forwarded to
     * this presenter.
     */
    override val presenter: IReaderSettingsPresenter by inject()

    /**
     * Holds the auth dialog so that hideAuthDialog and onPause can dismiss the same instance that
     * showAuthDialog opened.
     */
    private var dialog: Dialog? = null

    /**
     * Holds the saving dialog so that hideSavingDialog and onPause can dismiss it; each
     * showSavingDialog call replaces it with a new dialog.
     */
    private var savingDialog: Dialog? = null

    /**
     * The LF and HF lists use separate adapter instances, so each one keeps its own list and
     * enabled state.
     */
    private val lfTagsAdapter: ReaderSettingsListAdapter by lazy {
        ReaderSettingsListAdapter()
    }

    private val hfTagsAdapter: ReaderSettingsListAdapter by lazy {
        ReaderSettingsListAdapter()
    }

    private fun getCollapsedViewHeight(): Int {
        return resources.getDimensionPixelSize(R.dimen.collapsed_view_height)
    }

    override fun initContent() {
        setContentView(R.layout.activity_reader_settings)
        // All inputs start locked, and the edit listener below is the only place in this file that
        // unlocks them.
        findViewById<InputField>(R.id.etReaderName).isEditable = false
        findViewById<InputField>(R.id.etNewPassword).isEditable = false
        findViewById<InputField>(R.id.etNewPasswordAgain).isEditable = false
        findViewById<Spinner>(R.id.spWiegandType).isEnabled = false
        // Returning false leaves the touch unconsumed, so scrolling still works; focus is cleared
        // only when the finger lifts.
        findViewById<NestedScrollView>(R.id.svParent).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val parent = findViewById<ConstraintLayout>(R.id.clParent)
                super.clearFocusOnAllInputField(parent)
            }
            false
        }
        findViewById<InputField>(R.id.etReaderName).configureNameLengthCheck()
        findViewById<HeaderView>(R.id.header).setOnEditListener(object : HeaderView.EditListener {
            override fun onEditClicked() {
                findViewById<RedButtonView>(R.id.btnSave).visibility = View.VISIBLE
                findViewById<HeaderView>(R.id.header).hideEditButton()
                findViewById<InputField>(R.id.etReaderName).isEditable = true
                findViewById<InputField>(R.id.etNewPassword).isEditable = true
                findViewById<InputField>(R.id.etNewPasswordAgain).isEditable = true
                findViewById<Spinner>(R.id.spWiegandType).isEnabled = true
                // Unlocking the adapters lets the tag rows be toggled as well, not only the text
                // fields and the spinner.
                lfTagsAdapter.isEnabled = true
                hfTagsAdapter.isEnabled = true
            }
        })
        findViewById<RedButtonView>(R.id.btnSave).setOnButtonClickListener(object : RedButtonView.ClickListener {
            override fun onClickListener() {
                presenter.saveClicked(
                    findViewById<InputField>(R.id.etReaderName).text,
                    findViewById<InputField>(R.id.etNewPassword).text,
                    findViewById<InputField>(R.id.etNewPasswordAgain).text,
                    findViewById<Spinner>(R.id.spWiegandType).selectedItem.toString().toInt()
                )
            }
        })


        findViewById<ConstraintLayout>(R.id.clChangePasswordHeader).setOnClickListener {
            val maxHeight = getPasswordChangerHeight()
            // Expanded means taller than the collapsed dimension. For example, with a collapsed
            // height of 40 px and a current height of 300 px, the section animates from the
            // computed maximum down to 40 px.
            val isExpanded = findViewById<ConstraintLayout>(R.id.clChangePassword).height > getCollapsedViewHeight()
            // The arguments are passed as (target, start), so an expanded section targets the
            // collapsed height and a collapsed one targets maxHeight.
            animateViewHeightTransition(
                if (isExpanded) getCollapsedViewHeight() else maxHeight,
                if (!isExpanded) getCollapsedViewHeight() else maxHeight,
                findViewById<ConstraintLayout>(R.id.clChangePassword),
                findViewById<ConstraintLayout>(R.id.clChangePasswordHeader),
                300, isExpanded
            )
        }

        findViewById<TextView>(R.id.tvReaderNameTitle).setOnClickListener {
            findViewById<InputField>(R.id.etReaderName).focus()
        }
        findViewById<TextView>(R.id.tvNewPasswordTitle).setOnClickListener {
            findViewById<InputField>(R.id.etNewPassword).focus()
        }
        findViewById<TextView>(R.id.tvNewPasswordAgainTitle).setOnClickListener {
            findViewById<InputField>(R.id.etNewPasswordAgain).focus()
        }
        populateWiegandTypeSpinner()

        findViewById<RecyclerView>(R.id.rvLFTagTypes).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvLFTagTypes).adapter = lfTagsAdapter


        findViewById<RecyclerView>(R.id.rvHFTagTypes).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvHFTagTypes).adapter = hfTagsAdapter

        findViewById<ConstraintLayout>(R.id.clLFTagTypeHeader).setOnClickListener {
            val isExpanded = findViewById<RecyclerView>(R.id.rvLFTagTypes).height > getCollapsedViewHeight()
            // The returned pair is (target, start), the order animateViewHeightTransition takes.
            val (targetHeight, startHeight) = getTargetAndStartHeightForList(isExpanded, lfTagsAdapter.list.size)
            // The duration grows with the row count at 50 ms per row, so 6 tags take 300 ms.
            animateViewHeightTransition(
                targetHeight,
                startHeight,
                findViewById<RecyclerView>(R.id.rvLFTagTypes),
                findViewById<ConstraintLayout>(R.id.clLFTagTypeHeader),
                (lfTagsAdapter.list.size * 50),
                isExpanded
            )
        }
        findViewById<ConstraintLayout>(R.id.clHFTagTypeHeader).setOnClickListener {
            val isExpanded = findViewById<RecyclerView>(R.id.rvHFTagTypes).height > getCollapsedViewHeight()
            val (targetHeight, startHeight) = getTargetAndStartHeightForList(isExpanded, hfTagsAdapter.list.size)
            animateViewHeightTransition(
                targetHeight,
                startHeight,
                findViewById<RecyclerView>(R.id.rvHFTagTypes),
                findViewById<ConstraintLayout>(R.id.clHFTagTypeHeader),
                (hfTagsAdapter.list.size * 50),
                isExpanded
            )
        }
        findViewById<RedButtonView>(R.id.btnReset).visibility = View.VISIBLE
        findViewById<RedButtonView>(R.id.btnReset).setOnButtonClickListener(object : RedButtonView.ClickListener{
            override fun onClickListener() {
                // This local dialog shadows the dialog field, so the reset confirmation is not
                // dismissed by onPause or hideAuthDialog.
                val dialog = buildDialog(
                    title = getString(R.string.reset_dialog_title),
                    message = getString(R.string.reset_dialog_description)
                ) as AlertDialog

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes)) { _, _ ->
                    presenter.resetClicked()
                }

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { _, _ ->
                    dialog.dismiss()
                }
                dialog.show()
            }
        })
    }

    /**
     * getTextBounds gives the tight box of the drawn glyphs, not the view's line height or
     * padding. Placeholder text is measured when the field is blank, so empty fields still add a
     * nonzero height.
     */
    private fun calculateTextHeight(textView: TextView): Int {
        val bounds = Rect()
        val textToMeasure = if (textView.text.toString().isNotBlank()) {
            textView.text.toString()
        } else {
            "dummy"
        }
        textView.paint.getTextBounds(textToMeasure, 0, textToMeasure.length, bounds)
        return bounds.height()
    }

    /**
     * The expanded height is estimated as the text heights of the two titles and the two inner
     * edit texts, plus four large margins. Any padding inside the InputField is not counted.
     */
    private fun getPasswordChangerHeight(): Int {
        var totalHeight = 0
        totalHeight += calculateTextHeight(findViewById<TextView>(R.id.tvNewPasswordTitle))
        totalHeight += calculateTextHeight(findViewById<TextView>(R.id.tvNewPasswordAgainTitle))
        totalHeight += calculateTextHeight(findViewById<InputField>(R.id.etNewPassword).findViewById<CvEditText>(R.id.editText))
        totalHeight += calculateTextHeight(findViewById<InputField>(R.id.etNewPasswordAgain).findViewById<CvEditText>(R.id.editText))
        totalHeight += resources.getDimension(R.dimen.margin_large).toInt() * 4
        return totalHeight
    }

    /**
     * The full list height is the row height times the row count, so 5 rows of 48 px give 240.
     * When the list is expanded the result is (collapsed, 240); when it is collapsed the result is
     * (240, collapsed).
     */
    private fun getTargetAndStartHeightForList(isExpanded: Boolean, numberOfElements: Int): Pair<Int, Int> {
        val targetHeight =
            if (isExpanded) getCollapsedViewHeight() else resources.getDimension(R.dimen.tag_list_item_height).toInt() * numberOfElements

        val startHeight =
            if (isExpanded) (resources.getDimension(R.dimen.tag_list_item_height).toInt() * numberOfElements) else getCollapsedViewHeight()
        return Pair(targetHeight, startHeight)
    }

    private fun animateViewHeightTransition(
        targetHeight: Int,
        startHeight: Int,
        view: View,
        parent: View,
        animationTime: Int,
        isExpanded: Boolean
    ) {
        val animator = ValueAnimator.ofInt(startHeight, targetHeight)
        // Each frame builds fresh LayoutParams with the view's current width and the animated
        // height, and sets only the topToBottom constraint, which keeps the view anchored under
        // its header.
        animator.addUpdateListener { valueAnimator ->
            val layoutParams = ConstraintLayout.LayoutParams(
                view.width,
                valueAnimator.animatedValue as Int
            )
            layoutParams.topToBottom = parent.id
            view.layoutParams = layoutParams
            // When the section is opening, each frame scrolls the parent so the header stays at
            // the top of the visible area.
            if(!isExpanded) {
                findViewById<NestedScrollView>(R.id.svParent).smoothScrollTo(0,parent.top)
            }
        }

        animator.duration = animationTime.toLong()
        animator.start()
    }

    private fun populateWiegandTypeSpinner() {
        // The Wiegand values are turned into strings because ArrayAdapter shows and looks up items
        // by their text, which showData depends on in getPosition.
        val wiegandTypes: Array<String?> = arrayOfNulls(Globals.wiegandTypes.size)
        for ((index, wiegandType) in Globals.wiegandTypes.withIndex()) {
            wiegandTypes[index] = wiegandType.toString()
        }

        val wiegandTypeAdapter = ArrayAdapter(
            this@ReaderSettingsActivity,
            R.layout.component_spinner_visible_item, R.id.spinnerItemTitle,
            wiegandTypes
        )
        wiegandTypeAdapter.setDropDownViewResource(R.layout.component_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spWiegandType).adapter = wiegandTypeAdapter
    }

    override fun showData(readerName: String, readerInfo: String, config: Config) {
        findViewById<InputField>(R.id.etReaderName).text = readerName
        findViewById<HeaderView>(R.id.header).setTitle(readerInfo)
        // A Wiegand type of 0 hides the spinner, its title and separator2 instead of selecting an
        // entry; any other value selects the spinner entry whose text matches it.
        if(config.wiegandType != 0){
            findViewById<Spinner>(R.id.spWiegandType).setSelection(
                (findViewById<Spinner>(R.id.spWiegandType).adapter as ArrayAdapter<CharSequence>).getPosition(
                    if (config.wiegandType.toString() != "0") config.wiegandType.toString() else Globals.wiegandTypes.first().toString()
                )
            )
        }else{
            findViewById<Spinner>(R.id.spWiegandType).visibility = View.GONE
            findViewById<TextView>(R.id.tvWiegandTypeTitle).visibility = View.GONE
            findViewById<View>(R.id.separator2).visibility = View.GONE
        }

        // Copies are made because initTagLists takes ArrayLists, whatever collection type Config
        // exposes.
        initTagLists(ArrayList(config.supportedTags), ArrayList(config.enabledTags))
    }

    /**
     * Tags are split by the name prefix LF or HF, and tags with any other name are shown in
     * neither list. Each row's Boolean is whether enabledTags contains the tag. An empty group
     * hides its header, list and separator, so its collapse animation cannot run with a zero row
     * count.
     */
    private fun initTagLists(supportedTags: ArrayList<TagType>, enabledTags: ArrayList<TagType>) {
        val lfTags = arrayListOf<Pair<TagType, Boolean?>>()
        val hfTags = arrayListOf<Pair<TagType, Boolean?>>()

        for (supportedTag in supportedTags) {
            when {
                supportedTag.name.startsWith("LF") -> lfTags.add(Pair(supportedTag, enabledTags.contains(supportedTag)))
                supportedTag.name.startsWith("HF") -> hfTags.add(Pair(supportedTag, enabledTags.contains(supportedTag)))
            }
        }

        lfTagsAdapter.list = lfTags
        lfTagsAdapter.notifyDataSetChanged()
        if (lfTags.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.clLFTagTypeHeader).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvLFTagTypes).visibility = View.GONE
            findViewById<View>(R.id.separator4).visibility = View.GONE
        }

        hfTagsAdapter.list = hfTags
        hfTagsAdapter.notifyDataSetChanged()
        if (hfTags.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.clHFTagTypeHeader).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvHFTagTypes).visibility = View.GONE
            findViewById<View>(R.id.separator5).visibility = View.GONE
        }
    }

    /**
     * A one-button alert that the dismiss callback closes; nothing is sent back to the presenter.
     */
    override fun showPasswordsNotMatchingDialog() {
        val dialog = buildDialog(
            title = getString(R.string.reader_settings_passwords_not_matching)
        ) as AlertDialog

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { _, _ ->
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * The dialog cannot be cancelled, so only hideAuthDialog or onPause closes it. It takes 80% of
     * the screen width and cycles four authenticate images.
     */
    override fun showAuthDialog(deviceName: String) {
        this.dialog = buildDialog(
            customLayout = R.layout.component_auth_dialog,
            widthPercent = 0.8,
            isCancelable = false
        )
        this.dialog!!.findViewById<TextView>(R.id.tvDescription).text = "Kommunikáció folyamatban"
        this.dialog!!.findViewById<TextView>(R.id.tvAuthDialogTitle).text = deviceName
        this.dialog!!.findViewById<ImageAnimationView>(R.id.authAnimation).setImages(
            R.drawable.authenticate_1,
            R.drawable.authenticate_2,
            R.drawable.authenticate_3,
            R.drawable.authenticate_4
        )
        this.dialog!!.show()
        isNeedToReAttachScreen = true
    }

    override fun hideAuthDialog() {
        this.dialog?.dismiss()
        // Clears the not-touchable window flag so the activity receives touches again after
        // authentication.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    override fun showSavingDialog() {
        this.savingDialog = buildDialog(
            customLayout = R.layout.component_saving_dialog,
            isCancelable = false
        )
        // Only three images are passed here; the fourth slot is null.
        this.savingDialog!!.findViewById<ImageAnimationView>(R.id.savingAnimation).setImages(
            R.drawable.saving_settings_1,
            R.drawable.saving_settings_2,
            R.drawable.saving_settings_3,
            null
        )
        // The dialog is shown only if the activity is not finishing, because showing a dialog for
        // a finishing activity can fail.
        if (!this.isFinishing) {
            this.savingDialog!!.show()
        }
    }

    /**
     * Focus is cleared after saving so no input keeps the cursor or keyboard.
     */
    override fun hideSavingDialog() {
        this.savingDialog?.dismiss()
        val parent = findViewById<ConstraintLayout>(R.id.clParent)
        super.clearFocusOnAllInputField(parent)
    }

    /**
     * Both stored dialogs are dismissed on pause; showing either one again builds a new dialog.
     */
    override fun onPause() {
        super.onPause()
        this.savingDialog?.dismiss()
        this.dialog?.dismiss()
    }
}
