/*
 * Holds the label and icon views of one menu row. Both views are looked up once when the holder is
 * created, and update() fills them from a MoreMenuItem each time the row is bound.
 */
package com.solmenix.cxr.moremenu

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class MoreMenuItemViewHolder(view: View): RecyclerView.ViewHolder(view) {

    private val optionTextView: TextView = view.findViewById(R.id.optionTextView)
    private val optionIconImageView: ImageView = view.findViewById(R.id.optionIconImageView)

    fun update(moreMenuItem: MoreMenuItem) {
        itemView.context.apply {
            optionTextView.text = getString(moreMenuItem.labelResId)
            // Only a positive resource id sets the icon. With any other id, the image view keeps
            // whatever drawable a recycled row last showed.
            if (moreMenuItem.iconResId > 0) {
                optionIconImageView.setImageDrawable(
                        getDrawable(moreMenuItem.iconResId)
                )
            }
        }
    }
}
