/*
 * Shows help content as one scrolling list, where each row is an icon, a section header, a subject
 * or a message bar. The constructor flattens the sections into `listItems`: the icon comes first,
 * then each section's header followed by its subjects, and the message bar last if it is shown.
 * `getItemViewType` maps each item's class to a layout resource. `onCreateViewHolder` inflates
 * that layout and picks the matching holder. Subject clicks and send-message clicks are forwarded
 * to `helpContentDelegate`.
 */
package com.solmenix.cxr.help.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.help.content.viewholder.HeaderViewHolder
import com.solmenix.cxr.help.content.viewholder.IconImageViewHolder
import com.solmenix.cxr.help.content.viewholder.MessageBarDelegate
import com.solmenix.cxr.help.content.viewholder.MessageBarViewHolder
import com.solmenix.cxr.help.content.viewholder.SubjectViewHolder
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.HelpSubject

class HelpContentAdapter (
    helpContentSections: List<HelpContentSection>,
    iconUrl: String,
    private val helpContentDelegate: HelpContentDelegate
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    MessageBarDelegate {

    private val listItems: List<Any>
    /**
     * Runs during construction, before `init`, so the bar decision is made once. The list never
     * changes after that.
     */
    private var showMessageBar = shouldShowMessageBar()

    init {
        val result = mutableListOf<Any>()
        result.add(IconContent(iconUrl))
        helpContentSections.forEach { section ->
            result.add(HeaderContent(section.title))
            result.addAll(section.items)
        }
        // Example: sections with 2 and 1 subjects and the bar shown give 1 + (1+2) + (1+1) + 1 = 7
        // items.
        if (showMessageBar) {
            result.add(MessageBar())
        }
        listItems = result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is itself a layout resource id, so it is inflated directly. The four
        // layout constants must therefore stay distinct.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return when (viewType) {
            ICON_IMAGE_LAYOUT -> IconImageViewHolder(view)
            HEADER_LAYOUT -> HeaderViewHolder(view)
            SUBJECT_LAYOUT -> SubjectViewHolder(view)
            // The message bar holder gets the adapter as its delegate, so its clicks come back
            // through `onSendMessageClicked`.
            MESSAGE_LAYOUT -> MessageBarViewHolder(view, this)
            else -> throw IllegalStateException("Unknown view type used in the adapter")
        }
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Used by `onBindViewHolder` to fetch an item as the type its holder expects.
     */
    private fun <T> getItemAtPosition(position: Int): T {
        return listItems[position] as? T
            ?: throw IllegalStateException("Unexpected type in listItems")
    }

    // The message bar is hidden for emergency help content
    private fun shouldShowMessageBar(): Boolean {
        val fragment = helpContentDelegate
        // Defaults to showing the bar. Only a `HelpContentFragment` delegate whose `helpContent`
        // argument is a `HelpContent` can turn it off.
        var result = true
        if (fragment is HelpContentFragment) {
            val helpContent = fragment.arguments?.get("helpContent")
            if (helpContent is HelpContent) {
                result = !helpContent.isEmergency
            }
        }
        return result
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Message bar holders get no binding here because they carry no per-item data.
        when (holder) {
            is IconImageViewHolder -> holder.setImageUrl(getItemAtPosition<IconContent>(position).url)
            is HeaderViewHolder -> holder.updateTitle(getItemAtPosition<HeaderContent>(position).title)
            is SubjectViewHolder -> {
                val item = getItemAtPosition<HelpSubject>(position)
                // A subject with a null name shows empty text.
                holder.updateText(item.name ?: "")
                // The listener is replaced on every bind, so a recycled row always reports the
                // subject now at its position.
                holder.itemView.setOnClickListener {
                    helpContentDelegate.onSubjectClicked(item)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the layout id that `onCreateViewHolder` receives as `viewType`.
        return when (listItems[position]) {
            is IconContent -> ICON_IMAGE_LAYOUT
            is HeaderContent -> HEADER_LAYOUT
            is HelpSubject -> SUBJECT_LAYOUT
            is MessageBar -> MESSAGE_LAYOUT
            else -> SUBJECT_LAYOUT
        }
    }

    override fun onSendMessageClicked() {
        helpContentDelegate.onSendMessageClicked()
    }

    private data class IconContent(val url: String)
    private data class HeaderContent(val title: String)
    private class MessageBar()

    companion object {
        const val HEADER_LAYOUT = R.layout.item_help_content_header
        const val SUBJECT_LAYOUT = R.layout.item_help_content_subject
        const val ICON_IMAGE_LAYOUT = R.layout.item_help_content_image
        const val MESSAGE_LAYOUT = R.layout.send_message_help_bar
    }

    /**
     * Implemented by the host screen to handle row clicks.
     */
    interface HelpContentDelegate {

        fun onSubjectClicked(subject: HelpSubject)

        fun onSendMessageClicked()
    }
}
