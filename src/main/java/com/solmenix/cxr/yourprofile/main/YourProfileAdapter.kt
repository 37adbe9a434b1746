/*
 * Drives the profile list: each section item becomes a row, in the set's iteration order. Each
 * item picks its own layout and one of four holder types, and binding passes the item on so each
 * holder fills itself through the shared listener.
 */
package com.solmenix.cxr.yourprofile.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class YourProfileAdapter(sectionData: Set<YourProfileSectionItem>, private val yourProfileListener: YourProfileListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Cached enum values; an item's index here serves as its view type.
         */
        val typesArray: Array<YourProfileSectionItem> = YourProfileSectionItem.values()
    }

    /**
     * Copied from a set, so each item appears at most once and positions follow the set's
     * iteration order.
     */
    private val sections: Array<YourProfileSectionItem> = sectionData.toTypedArray()

    override fun getItemViewType(position: Int): Int {
        // For example, an item that is the third declared constant gets view type 2, which
        // onCreateViewHolder maps back through typesArray[2].
        return typesArray.indexOf(sections[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(typesArray[viewType].layoutId, parent, false)
        // Because this when is used as an expression, it must cover every constant, so adding a
        // constant to the enum needs a branch here.
        return when (typesArray[viewType]) {
            YourProfileSectionItem.ACCOUNT_NAME -> {
                AccountNameViewHolder(view, yourProfileListener)
            }
            YourProfileSectionItem.ELECTRICITY_ACCOUNT_NUMBER, YourProfileSectionItem.GAS_ACCOUNT_NUMBER,
            YourProfileSectionItem.ACCOUNT_NUMBER, YourProfileSectionItem.SUPPLY_ADDRESS -> {
                AccountNumberViewHolder(view, yourProfileListener)
            }
            YourProfileSectionItem.ACCOUNT_DETAILS, YourProfileSectionItem.PAYMENT_DETAILS -> {
                AccountHeaderViewHolder(view)
            }
            YourProfileSectionItem.EMAIL, YourProfileSectionItem.CONTACT_NUMBER,
            YourProfileSectionItem.PASSWORD, YourProfileSectionItem.BILLING_ADDRESS -> {
                AccountDetailsViewHolder(view, yourProfileListener)
            }
        }
    }

    override fun getItemCount() = sections.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = sections[position]
        when (holder) {
            is AccountNameViewHolder -> holder.updateView()

            is AccountNumberViewHolder -> holder.updateView(item)

            is AccountDetailsViewHolder -> holder.updateView(item)

            is AccountHeaderViewHolder -> holder.updateView(item)
        }
    }
}
