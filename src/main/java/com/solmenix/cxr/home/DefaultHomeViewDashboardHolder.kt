/*
 * Binds up to two dashboard cards, each with a name and an image, into one RecyclerView row and
 * reports taps to a delegate by slot position. Click listeners are attached once at construction,
 * while setItems may run on every bind, so each slot's visibility is set in both branches to clear
 * what an earlier bind left. Images load through Glide from the item's image string parsed as a
 * Uri.
 */
package com.solmenix.cxr.home

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.CardContent

import kotlinx.android.extensions.LayoutContainer

class DefaultHomeViewDashboardHolder(override val containerView: View, private val delegate: HomeViewDashboardHolderDelegate) : RecyclerView.ViewHolder(containerView), HomeViewDashboardHolder, LayoutContainer {

    /**
     * The index sent to the delegate is the fixed slot position, not an item identity, so the
     * delegate must map it back to the list it last gave to setItems.
     */
    init {
        containerView.findViewById<View>(R.id.dashboardItem0).setOnClickListener {
            delegate.dashboardItemClicked(0)
        }

        containerView.findViewById<View>(R.id.dashboardItem1).setOnClickListener {
            delegate.dashboardItemClicked(1)
        }
    }

    override fun setItems(items: List<CardContent>?) {
        // getOrNull keeps short lists in bounds: a one-element list shows slot 0 and hides slot 1,
        // and entries past index 1 are never shown.
        if (items != null && items.getOrNull(0) != null) {
            containerView.findViewById<View>(R.id.dashboardItem0).visibility = View.VISIBLE
            containerView.findViewById<View>(R.id.dashboardItem0).findViewById<TextView>(R.id.textView).text = items[0].name

            // Hide the item when the image could not be bound to a target
            Glide.with(itemView.context)
                .load(Uri.parse(items[0].image))
                .into(containerView.findViewById<View>(R.id.dashboardItem0).findViewById<ImageView>(R.id.imageView)) ?: run { containerView.findViewById<View>(R.id.dashboardItem0).visibility = View.GONE }
        } else {
            containerView.findViewById<View>(R.id.dashboardItem0).visibility = View.GONE
        }

        if (items != null && items.getOrNull(1) != null) {
            containerView.findViewById<View>(R.id.dashboardItem1).visibility = View.VISIBLE
            containerView.findViewById<View>(R.id.dashboardItem1).findViewById<TextView>(R.id.textView).text = items[1].name

            Glide.with(itemView.context)
                .load(Uri.parse(items[1].image))
                .into(containerView.findViewById<View>(R.id.dashboardItem1).findViewById<ImageView>(R.id.imageView)) ?: run { containerView.findViewById<View>(R.id.dashboardItem1).visibility = View.GONE }
        } else {
            containerView.findViewById<View>(R.id.dashboardItem1).visibility = View.GONE
        }
    }

    /**
     * The divider is toggled on its own, apart from whether any slot holds an item.
     */
    override fun showSeparator(showSeparator: Boolean) {
        containerView.findViewById<View>(R.id.dashboardDivider).visibility = if (showSeparator) View.VISIBLE else View.GONE
    }
}
