/*
 * Bottom sheet for choosing which activity feed filters to apply. It reads an account type and the
 * names of already active filters from its arguments, gets the filters for that account type from
 * FilterViewModel, marks them selected and hands them to a FilterAdapter, whose callbacks it
 * receives. Select-all and clear-all, header and sub-row rules all work by changing the shared
 * enum flags and then rebinding the list. Apply reports the choice to FilterListener as a map from
 * filter name to selected state, or as an empty map when every filter is on, and only vibrates
 * when none is on.
 */
package com.solmenix.cxr.activityfeed.filter

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.accounts.AccountType
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.koin.androidx.viewmodel.ext.android.viewModel

class FilterFragment : BottomSheetDialogFragment(), FilterAdapter.FilterAdapterListener {

    companion object {
        private const val Tag = "FilterFragment"
        private const val ArgActiveFilters = "activeFilters"
        private const val ArgAccountType = "accountType"
        /**
         * These sit in the companion object, so they are shared by every instance and hold
         * whatever the most recent onCreate read.
         */
        private var accountType: AccountType? = null
        private var activeFilters: Array<String> = arrayOf()
        const val vibratorDuration: Long = 200

        fun getTag(): String {
            return Tag
        }

        fun newInstance(accountType: AccountType?, activeFilters: Array<String>? = arrayOf()) =
            FilterFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ArgAccountType, accountType)
                    putStringArray(ArgActiveFilters, activeFilters)
                }
            }
    }

    private val viewModel: FilterViewModel by viewModel()

    var listener: FilterListener? = null

    var adapter: FilterAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the account type is absent, this is null, and onViewCreated then falls back to
        // AccountType.DEFAULT.
        accountType = arguments?.getSerializable(ArgAccountType) as? AccountType
        activeFilters = arguments?.getStringArray(ArgActiveFilters) ?: arrayOf()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_feed_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = FilterAdapter(this)

        viewModel.getFilters(accountType ?: AccountType.DEFAULT ).onEach {
            // An empty active list selects every filter; otherwise only filters whose enum name
            // appears are selected, so ["BILL"] turns on only BILL.
            it.isSelected = activeFilters.isEmpty() || activeFilters.contains(it.name)
        }.also { adapter.filters = it }

        this.adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.filterRecyclerView)?.layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.filterRecyclerView)?.adapter =
            this.adapter

        setListeners()
    }

    private fun setListeners() {
        requireView().findViewById<ImageButton>(R.id.filtersCloseButton).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(R.id.applyFiltersButton).setOnClickListener {
            // With nothing selected, applying is refused: the device vibrates for vibratorDuration
            // milliseconds and the sheet stays open.
            if (adapter?.filters?.none { it.isSelected } == true) {
                val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

                // Vibrate for given time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // VibrationEffect needs API 26 or later; older versions use the deprecated
                    // overload that takes milliseconds.
                    v?.vibrate(
                        VibrationEffect.createOneShot(vibratorDuration,
                            VibrationEffect.DEFAULT_AMPLITUDE)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    v?.vibrate(vibratorDuration)
                }
            } else {
                // Everything selected is reported as an empty map, which is the same form that
                // makes onViewCreated select everything next time.
                if (adapter?.filters?.all { it.isSelected } == true) {
                    listener?.onFiltersPicked(emptyMap())
                    dismiss()
                } else {
                    // Every filter is sent keyed by its enum name, for example {BILL=true,
                    // OTHER=false, ...}.
                    listener?.onFiltersPicked(
                        adapter?.filters.orEmpty().associate {
                            Pair(it.name, it.isSelected)
                        }
                    )
                    dismiss()
                }
            }
        }

        requireView().findViewById<Button>(R.id.toggleAll).setOnClickListener {
            // If any filter is on, every filter is turned off; only when none is on is every
            // filter turned on.
            val isSelected = adapter?.filters?.any { it.isSelected } != false
            adapter?.filters?.forEach { it.isSelected = !isSelected }
            toggleButtonText(clearAll = !isSelected)
            adapter?.notifyDataSetChanged()
        }
    }

    private fun toggleButtonText(clearAll: Boolean) {
        // clearAll true shows the clear_all text and false shows select_all.
        requireView().findViewById<Button>(R.id.toggleAll)?.text =
            getString(if (clearAll) R.string.clear_all else R.string.select_all)
    }

    override fun setChanged() {
        // The button offers clearing while at least one filter is on and offers selecting all once
        // none is.
        adapter?.filters?.any { it.isSelected }?.let { toggleButtonText(it) }
    }

    override fun sectionHeaderSelected(isSelected: Boolean) {
        // This list covers the fuel sub-rows of both headers, so clicking either header sets all
        // four of them, not just its own.
        val fuelSubOptions = listOf(FeedFilter.MR_GAS, FeedFilter.TU_GAS, FeedFilter.TU_ELEC, FeedFilter.MR_ELECTRICITY)
        adapter?.filters?.filter { fuelSubOptions.contains(it) }?.forEach {
            it.isSelected = isSelected
        }
        adapter?.notifyDataSetChanged()
    }

    override fun subSectionSelected() {
        val fuelSubOptions = listOf(FeedFilter.MR_GAS, FeedFilter.TU_GAS, FeedFilter.TU_ELEC, FeedFilter.MR_ELECTRICITY)
        // The new header state is on when any of the four fuel sub-rows is on.
        val selected = adapter?.filters?.filter { fuelSubOptions.contains(it) }?.any { it.isSelected } ?:false
        // Only the first of METER_READS or TOP_UPS in list order is updated.
        adapter?.filters?.firstOrNull { it == FeedFilter.METER_READS || it == FeedFilter.TOP_UPS }?.isSelected =
            selected
        adapter?.notifyDataSetChanged()
    }

    interface FilterListener {
        /**
         * The default body does nothing, so implementers override it only if they need the result.
         */
        fun onFiltersPicked(filters: Map<String, Boolean>) = Unit
    }
}
