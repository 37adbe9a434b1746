/*
 * Shows help entries in a RecyclerView, using the emergency layout and holder for entries flagged
 * as emergency and the normal ones for the rest. getItemViewType picks the type for each position,
 * and onCreateViewHolder inflates and wraps the view to match. onBindViewHolder fills each row and
 * sends taps to the optional listener.
 */
package com.solmenix.cxr.help

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.HelpContent

private const val TYPE_EMERGENCY = 0
private const val TYPE_NORMAL = 1

class HelpAdapter(
    var content: List<HelpContent>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface HelpAdapterClickListener {
        fun contentClicked(content: HelpContent)
    }

    var listener: HelpAdapterClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == TYPE_EMERGENCY) {
            R.layout.item_help_emergency
        } else {
            R.layout.item_help_content
        }

        val view =
            LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)

        return when (viewType) {
            TYPE_EMERGENCY -> HelpEmergencyViewHolder(view)
            else -> HelpContentViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return content.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (content[position].isEmergency) TYPE_EMERGENCY else TYPE_NORMAL
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // HelpEmergencyViewHolder extends HelpContentViewHolder, so this check also passes for
        // emergency rows. They are bound and clickable the same way as normal rows.
        if (holder is HelpContentViewHolder) {
            holder.updateView(content[position])
            holder.itemView.setOnClickListener {
                listener?.contentClicked(content[position])
            }
        }
    }
}
