/*
 * Binds one help entry into its row: Glide loads the entry's small image into the image view,
 * scaled with fitCenter, and the name fills the text view. The class is open so the emergency
 * holder can reuse it.
 */
package com.solmenix.cxr.help

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.HelpContent
import kotlinx.android.extensions.LayoutContainer

open class HelpContentViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun updateView(content: HelpContent) {
        Glide.with(containerView.context)
            .load(content.smallImage)
            .fitCenter()
            .into(containerView.findViewById<ImageView>(R.id.imageView))

        containerView.findViewById<TextView>(R.id.textView).text = content.name
    }
}
