/*
 * Binds a tappable profile detail row: its icon, optional label, value text, chevron and two
 * separators all follow from the item, with dynamic values supplied by the listener.
 */
package com.solmenix.cxr.yourprofile.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.setVisibility

class AccountDetailsViewHolder(private val view: View, private val listener: YourProfileListener) :
    RecyclerView.ViewHolder(view) {

    fun updateView(item: YourProfileSectionItem) {
        view.findViewById<ImageView>(R.id.iconImageView)?.setImageResource(item.iconResId)
        // A label resource of 0 marks a row with no label, so the label view is hidden instead of
        // filled.
        when (item.labelResId) {
            0 -> view.findViewById<TextView>(R.id.startTextView)?.visibility = View.GONE
            else -> {
                view.findViewById<TextView>(R.id.startTextView)?.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.startTextView)?.setText(item.labelResId)
            }
        }
        // A value resource of 0 means the value is dynamic, so the listener supplies the text for
        // this item.
        when (item.valueResId) {
            0 -> view.findViewById<TextView>(R.id.endTextView)
                ?.text = listener.getItemValueText(item)
            else -> view.findViewById<TextView>(R.id.endTextView)?.setText(item.valueResId)
        }
        // The value view is hidden when the text it ends up with is null or empty.
        view.findViewById<TextView>(R.id.endTextView)?.setVisibility(!view.findViewById<TextView>(R.id.endTextView).text.isNullOrEmpty())
        view.findViewById<ImageView>(R.id.chevronImageView)?.visibility =
            if (item.isChevronRequired) View.VISIBLE else View.GONE

        // Rebinding replaces the click listener, so a recycled row reports the item it now shows.
        view.setOnClickListener {
            listener.itemClicked(item)
        }
        // Every branch sets both separators because holders are recycled; setting only one would
        // leave the other as the previous item left it. INVISIBLE keeps the separator's space.
        when (item) {
            YourProfileSectionItem.EMAIL -> {
                view.findViewById<View>(R.id.separatorView)?.visibility =
                    View.INVISIBLE
                view.findViewById<View>(R.id.separatorView2)?.visibility =
                    View.INVISIBLE
            }
            YourProfileSectionItem.BILLING_ADDRESS -> {
                view.findViewById<View>(R.id.separatorView)?.visibility =
                    View.INVISIBLE
                view.findViewById<View>(R.id.separatorView2).visibility = View.VISIBLE
            }
            else -> {
                view.findViewById<View>(R.id.separatorView)?.visibility = View.VISIBLE
                view.findViewById<View>(R.id.separatorView2).visibility = View.INVISIBLE
            }
        }
    }
}
