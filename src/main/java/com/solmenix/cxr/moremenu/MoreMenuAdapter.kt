/*
 * Shows a list of MoreMenuItem values as rows in a RecyclerView. Each row is inflated from one
 * layout and filled by MoreMenuItemViewHolder, and a tap on a row is passed to the listener with
 * that row's item.
 */
package com.solmenix.cxr.moremenu

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

/**
 * items is a var so the owner can swap in a new list; the owner must then call a notify method for
 * the rows to refresh.
 */
class MoreMenuAdapter(var items: List<MoreMenuItem>,
                      private val itemSelectionListener: MoreMenuItemSelectionListener)
: RecyclerView.Adapter<MoreMenuItemViewHolder>() {

    interface MoreMenuItemSelectionListener {
        fun onMoreMenuItemSelected(moreMenuItem: MoreMenuItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMenuItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_more_menu_option, parent, false)
        return MoreMenuItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MoreMenuItemViewHolder, position: Int) {
        val item = items[position]
        holder.update(item)
        // The click listener is set again on every bind because holders are recycled. Each
        // listener captures the item bound at that moment, not the holder's later position.
        holder.itemView.setOnClickListener {
            itemSelectionListener.onMoreMenuItemSelected(item)
        }
    }
}
