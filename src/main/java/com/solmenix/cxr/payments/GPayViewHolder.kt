/*
 * Row holder that only keeps its view and adds no binding or behaviour.
 */
package com.solmenix.cxr.payments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GPayViewHolder(v: View):RecyclerView.ViewHolder(v) {

}
