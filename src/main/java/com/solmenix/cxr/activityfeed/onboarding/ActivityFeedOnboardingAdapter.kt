/*
 * Shows a fixed list of onboarding pages in a RecyclerView, inflating one page layout per holder
 * and handing each holder the page at its position.
 */
package com.solmenix.cxr.activityfeed.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

class ActivityFeedOnboardingAdapter(
    private val pages: List<ActivityFeedOnboardingFragment.Page>
) : RecyclerView.Adapter<ActivityFeedOnboardingViewHolder>() {

    override fun getItemCount() = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityFeedOnboardingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_feed_onboarding_page, parent, false)
        return ActivityFeedOnboardingViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActivityFeedOnboardingViewHolder, position: Int) {
        holder.setPage(pages[position])
    }
}
