/*
 * Bottom sheet that lists the meter points it is given. newInstance stores them in the arguments
 * bundle, onCreate copies them into the companion list, and onViewCreated reads that list to
 * choose a plural title and feed a PPIdAdapter, so onCreate has to run before the view is built. A
 * close button dismisses the sheet.
 */
package com.solmenix.cxr.payments.spayg.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterPoint
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PPIdFragment: BottomSheetDialogFragment() {

    companion object {

        val Tag = "PPIdFragment"

        private const val ArgProducts = "paymentProductsData"

        /**
         * This list lives in the companion, so every instance shares it, and each onCreate
         * replaces it.
         */
        private var list: List<MeterPoint> = listOf()

        fun newInstance(
            products: List<MeterPoint>
        ): PPIdFragment {

            val fragment = PPIdFragment()

            fragment.arguments = Bundle().apply {
                putParcelableArrayList(ArgProducts, products as? ArrayList<MeterPoint>)
            }

            return fragment

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the arguments or the key are missing, the list is empty, so the sheet shows the
        // zero-quantity title and no rows.
        list = arguments?.getParcelableArrayList<MeterPoint>(ArgProducts) ?: listOf()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ppid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.ppid_close).setOnClickListener {
            dismiss()
        }

        // Update title text
        val titleTextView = requireView().findViewById<TextView>(R.id.titleTextView)
        // The list size picks which plural form of the title is shown for the current locale.
        val description = resources.getQuantityText(R.plurals.your_ppid_title, list.count())

        titleTextView.text = description

        // Products list recyclerView
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.ppidRecycleView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = PPIdAdapter(list)

    }
}
