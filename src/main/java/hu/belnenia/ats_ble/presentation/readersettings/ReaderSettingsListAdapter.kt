/*
 * Shows tag types as RecyclerView rows, each with a title and, when its Boolean state is not null,
 * a checkbox. The list and isEnabled fields are set from outside, and assigning list does not
 * redraw rows by itself. Tapping a row's click area while isEnabled is true flips its checkbox and
 * reports the new state with the tag to the injected presenter.
 */
package hu.belnenia.ats_ble.presentation.readersettings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.TagType
import java.util.ArrayList
import kotlinx.android.synthetic.main.component_expanding_list_item.view.*
import org.koin.core.KoinComponent
import org.koin.core.inject

class ReaderSettingsListAdapter : RecyclerView.Adapter<ReaderSettingsListAdapter.TagViewHolder>(),
    KoinComponent {
    private val presenter: IReaderSettingsPresenter by inject()

    /**
     * Each pair holds a tag and its selection state; a null state hides the checkbox and makes the
     * row ignore clicks.
     */
    var list: ArrayList<Pair<TagType, Boolean?>> = ArrayList()
    var isEnabled: Boolean = false

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val item = list[position]
        holder.listItem.tvItemTitle.text = item.first.friendlyName
        // Items without a selection state show no checkbox
        holder.listItem.checkbox.visibility = if (item.second != null) View.VISIBLE else View.GONE
        item.second?.let {
            holder.listItem.checkbox.isChecked = it
        }
        if (holder.listItem.checkbox.visibility == View.VISIBLE) {
            // The listener is attached only to rows that show a checkbox; a row with a null state
            // drops the one a recycled row may still hold.
            holder.listItem.clickArea.setOnClickListener {
                // Read at click time, so changing isEnabled affects rows that are already bound
                // without rebinding them.
                if (isEnabled) {
                    holder.listItem.checkbox.isChecked = !holder.listItem.checkbox.isChecked
                    // Only the presenter is told here; the pair in list keeps its old Boolean, so
                    // a rebind shows the stored state unless list is updated.
                    presenter.tagClicked(holder.listItem.checkbox.isChecked, item.first)
                }
            }
        } else {
            holder.listItem.clickArea.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.component_expanding_list_item, parent, false)
        return TagViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }


    class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val listItem = itemView
    }
}
