/*
 * A plain holder that exposes its root view and does no binding.
 */
package com.solmenix.cxr.payments.spayg.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PPIdViewHolder(
    val view: View
) : RecyclerView.ViewHolder(view)
