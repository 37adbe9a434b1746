/*
 * Footer row of the settings list that shows the app version, built from a string resource and a
 * fixed version string.
 */
package com.solmenix.cxr.settings.main

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R

class AppVersionViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {

    companion object {
        const val viewResId = R.layout.item_settings_version
    }

    private val textView: TextView? = view.findViewById(com.solmenix.onlineaccount.R.id.versionTextView)

    /**
     * Fills the format resource's placeholder with the version, and skips the update when the
     * layout has no matching text view.
     */
    fun updateView() {
        textView?.text = String.format(
            itemView.context.getString(R.string.app_version_format),
            "3.10.0"
        )
    }

}
