/*
 * Renders one settings section as an optional title above a vertical holder that gets one inflated
 * option row per item. updateView clears and rebuilds the rows on each bind, so a recycled holder
 * never keeps rows from its previous section. Each row's click is forwarded to the listener with
 * that row's item. createItemView inflates a single row and sets its icon, label, separator and
 * chevron.
 */
package com.solmenix.cxr.settings.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class SettingsSectionViewHolder(
    view: View,
    val listener: SettingsListener,
) : RecyclerView.ViewHolder(view) {

    companion object {
        const val viewResId = R.layout.item_settings_section
    }

    private val titleTextView: TextView? = view.findViewById(com.solmenix.onlineaccount.R.id.titleTextView)
    private val itemsHolder: LinearLayout? = view.findViewById(R.id.sectionItemsHolder)

    fun updateView(
        section: SettingsSection
    ) {

        // Title
        val titleRequired = section.titleResId > 0

        // Only resource ids above zero are looked up, so LEGAL, whose id is 0, takes the else
        // branch.
        if (titleRequired) {
            titleTextView?.text = itemView.context.getString(section.titleResId)
            titleTextView?.visibility = View.VISIBLE
        } else {
            titleTextView?.visibility = View.GONE

            // Without a title, the holder's top margin is zeroed so no gap is left where the title
            // would sit. Reassigning the params makes the view apply the changed margin.
            val layoutParams = (itemsHolder?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = 0
            }
            itemsHolder?.layoutParams = layoutParams
        }

        // Items
        val inflater = LayoutInflater.from(itemView.context)
        itemsHolder?.removeAllViews()
        for ((index, item) in section.items.withIndex()) {
            // The first row gets a separator only when a title is shown above it, and every later
            // row gets one. For LEGAL, PRIVACY has no separator and TERMS has one.
            val itemView = createItemView(
                inflater = inflater,
                item = item,
                separatorRequired = index > 0 || titleRequired,
            )
            itemView.setOnClickListener {
                listener.itemClicked(item)
            }
            itemsHolder?.addView(itemView)
        }

    }

    private fun createItemView(
        inflater: LayoutInflater,
        item: SettingsSectionItem,
        separatorRequired: Boolean = true
    ): View {
        // Inflating with the holder as parent but without attaching gives the row the holder's
        // layout params. updateView adds the row afterwards.
        val itemView = inflater.inflate(R.layout.item_settings_section_option, itemsHolder, false)

        val iconView: ImageView? = itemView.findViewById(com.solmenix.onlineaccount.R.id.iconImageView)
        val titleTextView: TextView? = itemView.findViewById(com.solmenix.onlineaccount.R.id.startTextView)
        val separatorView: View? = itemView.findViewById(com.solmenix.onlineaccount.R.id.separatorView)
        val chevronView: ImageView? = itemView.findViewById(com.solmenix.onlineaccount.R.id.chevronImageView)

        iconView?.setImageResource(item.iconResId)
        titleTextView?.setText(item.labelResId)
        separatorView?.visibility = if (separatorRequired) {
            View.VISIBLE
        } else {
            View.GONE
        }
        chevronView?.visibility =  if (!item.isChevronRequired) {
            View.GONE
        } else {
            View.VISIBLE
        }

        return itemView
    }
}
