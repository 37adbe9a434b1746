/*
 * Displays a list of onboarding button types, with one pager button layout per item, and routes
 * every click to the single delegate given at construction.
 */
package com.solmenix.cxr.activityfeed.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R

class ActivityFeedOnboardingButtonAdapter(
    private val buttons: List<ActivityFeedOnboardingFragment.ButtonType>,
    private val delegate: ActivityFeedOnboardingButtonViewHolder.ButtonHandlerDelegate
) : RecyclerView.Adapter<ActivityFeedOnboardingButtonViewHolder>() {

    override fun getItemCount() = buttons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityFeedOnboardingButtonViewHolder {
        val buttonView = LayoutInflater.from(parent.context).inflate(R.layout.pager_button, parent, false)

        // Every holder gets the same delegate, so clicks from all buttons reach one handler along
        // with their type.
        return ActivityFeedOnboardingButtonViewHolder(
            buttonView, delegate
        )
    }

    override fun onBindViewHolder(holder: ActivityFeedOnboardingButtonViewHolder, position: Int) {
        // A recycled holder is fully reconfigured for its new type here.
        holder.configure(buttons[position])
    }
}
