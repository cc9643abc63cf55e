/*
 * Adapter that shows scanned readers in a RecyclerView, with a row layout and actions chosen by
 * Globals.ROLE. Admin rows open a password dialog that leads to presenter.readerSettingsClicked,
 * and have a search action. User rows run identify on tap and toggle favourites. The row count
 * comes from the presenter's filtered list, but rows are bound from `list`, so the two must be
 * kept the same length and order.
 */
package hu.belnenia.ats_ble.presentation.readerlist

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.presentation.base.BaseActivity
import hu.belnenia.ats_ble.presentation.components.RedButtonView
import hu.belnenia.ats_ble.utility.Globals

import org.koin.core.KoinComponent

class ReaderListAdapter(
    val parent: BaseActivity,
    val presenter: IReaderListPresenter
) : RecyclerView.Adapter<ReaderListAdapter.DeviceViewHolder>(), KoinComponent {
    /**
     * Indexed by adapter position in onBindViewHolder, so it must hold at least getItemCount()
     * entries or binding throws IndexOutOfBoundsException.
     */
    var list: ArrayList<ScannedDevice> = arrayListOf()
    companion object {
        // Lives in the companion object, so one identify lock is shared by every adapter instance,
        // not kept per list.
        var canClick = true
    }
    /**
     * A no-argument Handler binds to the Looper of the thread that first touches it, here the UI
     * thread inside a click listener.
     */
    private val doubleClickHandler by lazy { Handler() }
    /**
     * Milliseconds.
     */
    private val DOUBLE_CLICK_TIME_OUT: Long = 500

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val listItemView: View
        // Role is read for every new view and viewType is ignored, so both layouts share one
        // holder type.
        if(Globals.ROLE == hu.belnenia.ats_ble.model.Role.ADMIN) {
            listItemView = LayoutInflater.from(parent.context).inflate(R.layout.component_reader_admin_listitem, parent, false)
            return DeviceViewHolder(listItemView)
        } else {
            listItemView = LayoutInflater.from(parent.context).inflate(R.layout.component_reader_user_listitem ,parent, false)
            return DeviceViewHolder(listItemView)
        }

    }

    /**
     * Holders are recycled, so every icon, visibility and listener is set again on each bind. The
     * lambdas capture this bind's currentItem and position.
     */
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val currentItem = list[position]
        val listItem = holder.listItem


        if(Globals.ROLE == hu.belnenia.ats_ble.model.Role.ADMIN) {

            listItem.findViewById<TextView>(R.id.tvReaderTitleAdmin).text = currentItem.showableName
            listItem.findViewById<ImageView>(R.id.ivIconFirstAdmin).visibility = View.VISIBLE
            listItem.findViewById<ImageView>(R.id.ivIconFirstAdmin).setImageResource(R.drawable.settings_gray)
            listItem.findViewById<ImageView>(R.id.ivIconFirstAdmin).setOnClickListener {
                showReaderSettingsAuthDialog(currentItem)
            }

            listItem.findViewById<ImageView>(R.id.ivIconSecondAdmin).visibility = View.VISIBLE
            listItem.findViewById<ImageView>(R.id.ivIconSecondAdmin).setImageResource(R.drawable.search_readers)
            listItem.findViewById<ImageView>(R.id.ivIconSecondAdmin).setOnClickListener{
                presenter.searchReadersClicked(currentItem)
            }

        }
        else{
            listItem.findViewById<TextView>(R.id.tvReaderTitleUser).text = currentItem.showableName
            listItem.setOnClickListener{
                identify(currentItem)
            }

            listItem.findViewById<ImageView>(R.id.ivIconFirstUser).visibility = View.VISIBLE
            if (currentItem.isFavourite == true) listItem.findViewById<ImageView>(R.id.ivIconFirstUser).setImageResource(R.drawable.favourite_filled)
            else listItem.findViewById<ImageView>(R.id.ivIconFirstUser).setImageResource(R.drawable.favourite)

            // isFavourite is read at click time. The icon is swapped at once rather than waiting
            // for a rebind. For example, with isFavourite false, addDeviceToFavorites(item,
            // position) runs and the filled icon is shown.
            listItem.findViewById<View>(R.id.viThirdButtonExtendedExtendedUser).setOnClickListener {
                if (currentItem.isFavourite) {
                    presenter.removeDeviceFromFavorites(currentItem, position)
                    listItem.findViewById<ImageView>(R.id.ivIconFirstUser).setImageResource(R.drawable.favourite)
                } else {
                    presenter.addDeviceToFavorites(currentItem, position)
                    listItem.findViewById<ImageView>(R.id.ivIconFirstUser).setImageResource(R.drawable.favourite_filled)
                }

            }
        }

    }

    // Ignores further taps until the timeout has passed
    private fun identify(currentItem: ScannedDevice){
        if(!canClick) return
        canClick = !canClick
        // Example: a tap at 0 ms passes and locks; a tap at 300 ms returns early; the reset runs
        // at 500 ms, so a tap at 600 ms passes again.
        doubleClickHandler.postDelayed({ canClick = true }, DOUBLE_CLICK_TIME_OUT)
        presenter.identify(currentItem)
    }

    private fun showReaderSettingsAuthDialog(device: ScannedDevice) {
        val dialog = parent.buildDialog(
            R.layout.component_reader_settings_auth_dialog,
            null,
            null,
            0.9,
            false,
            false
        )

        // The `!!` throws if buildDialog returned null. The field is prefilled with the password
        // the presenter last saved for this device.
        dialog!!.findViewById<EditText>(R.id.etPassword).setText(
            presenter.lastSavedReaderSettingsAuthPassword(device)
        )
        dialog.findViewById<RedButtonView>(R.id.btnContinue).setOnButtonClickListener(object : RedButtonView.ClickListener {
            override fun onClickListener() {
                var password: String? = dialog.findViewById<EditText>(R.id.etPassword).text.toString()
                // A blank or whitespace-only entry leaves the dialog open, and nothing is sent to
                // the presenter.
                if (password != null && !password.isBlank()) {
                    dialog.dismiss()
                    presenter.readerSettingsClicked(device, password)
                }
            }
        })
        // The dialog is not shown when the host activity is already finishing.
        if (!parent.isFinishing) {
            dialog.show()
        }
    }


    override fun getItemCount(): Int {
            // A null filtered list counts as zero rows.
            return presenter.getFilteredDeviceList()?.size ?: 0
        }



    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Only the root view is kept, so child views are looked up with findViewById on every
         * bind.
         */
        val listItem: View = itemView
    }
}
