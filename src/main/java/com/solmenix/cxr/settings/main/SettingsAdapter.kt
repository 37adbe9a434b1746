/*
 * Adapts the settings sections to a RecyclerView and adds one footer row after them.
 * getItemViewType picks the row type from the position, onCreateViewHolder inflates the matching
 * layout and gives section holders the listener, and onBindViewHolder casts by that type before
 * binding.
 */
package com.solmenix.cxr.settings.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SettingsAdapter(
    private val sections: List<SettingsSection>,
    private val settingsListener: SettingsListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TypeSection = 0
        private const val TypeFooter = 1
    }

    /**
     * With one section, position 0 is a section row and position 1 is the footer.
     */
    override fun getItemViewType(
        position: Int,
    ) = if (position < sections.size) TypeSection else TypeFooter

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == TypeFooter) {
            AppVersionViewHolder(
                view = LayoutInflater.from(parent.context).inflate(
                    AppVersionViewHolder.viewResId,
                    parent,
                    false
                ),
            )
        } else {
            SettingsSectionViewHolder(
                view = LayoutInflater.from(parent.context).inflate(
                    SettingsSectionViewHolder.viewResId,
                    parent,
                    false
                ),
                listener = settingsListener
            )
        }
    }

    /**
     * The extra one is the footer, so an empty section list still shows the version row.
     */
    override fun getItemCount() = sections.size + 1

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Switching on itemViewType keeps each cast matched to the holder class that
        // onCreateViewHolder built for that type.
        when (holder.itemViewType) {
            TypeFooter -> {
                (holder as AppVersionViewHolder).updateView()
            }
            TypeSection -> {
                (holder as SettingsSectionViewHolder).updateView(
                    section = sections[position]
                )
            }
        }
    }

}
