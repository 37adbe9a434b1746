/*
 * Row holder that sets itself as its row's click listener at construction; a tap only writes a
 * debug log line.
 */
package com.solmenix.cxr.payments

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class NewPaymentCardViewHolder(v: View):RecyclerView.ViewHolder(v), View.OnClickListener {
    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        Log.d("Payments","add new card")
    }
}
