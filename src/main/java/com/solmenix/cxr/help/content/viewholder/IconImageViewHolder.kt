/*
 * Shows the image at a URL in the row's ImageView through Glide, scaled with fitCenter, or hides
 * the view when the URL is empty.
 */
package com.solmenix.cxr.help.content.viewholder

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solmenix.onlineaccount.R

class IconImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageView: ImageView = itemView.findViewById(R.id.imageView)

    fun setImageUrl(url: String) {
        if (url.length > 0) {
            Glide.with(imageView.context)
                .load(url)
                .fitCenter()
                .into(imageView)
            imageView.findViewById<ImageView>(com.solmenix.cxr.R.id.imageView).setVisibility(View.VISIBLE)
        } else {
            // GONE makes the row take no space, rather than leaving a blank area.
            imageView.setVisibility(View.GONE)
        }
    }
}
