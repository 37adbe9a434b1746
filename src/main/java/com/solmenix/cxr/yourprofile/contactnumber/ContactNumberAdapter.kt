/*
 * Shows each phone number with its type as a row and reports a tapped row to the listener by that
 * row's type. getItemCount and binding both read numbers.toList(), so a position indexes into that
 * list, and assigning numbers redraws every row.
 */
package com.solmenix.cxr.yourprofile.contactnumber

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.NumberType
import com.solmenix.cxr.network.model.PhoneNumbers

class ContactNumberAdapter(
    val listener: Listener,
    numbers: PhoneNumbers
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onEditNumber(type: NumberType)
    }

    var numbers: PhoneNumbers = numbers
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * A position past the end of the list throws.
     */
    private fun numberAndTypeAtPosition(position: Int): Pair<NumberType, String> = numbers.toList()[position]


    override fun getItemCount(): Int = numbers.toList().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.edit_contact_number_view, parent, false)
        return ContactNumberViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only creates ContactNumberViewHolder.
        with(holder as ContactNumberViewHolder) {
            val numberAndType = numberAndTypeAtPosition(position)
            setNumber(numberAndType)
            setOnClickListener {
                listener.onEditNumber(numberAndType.first)
            }
        }
    }
}
