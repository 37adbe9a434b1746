package com.solmenix.cxr.activityfeed

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.data.repositories.activityfeed.ActivityItem
import com.solmenix.cxr.utils.SolmenixChatbox

import kotlinx.android.extensions.LayoutContainer

class ActivityFeedViewHolder(itemView: View, override val containerView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
    /**
     * Casts itemView, so it throws ClassCastException unless the view is an SolmenixChatbox.
     */
    fun updateView(item: ActivityItem) {
        (itemView as SolmenixChatbox).updateDate(item.activityTime)
    }
}
