/*
 * Lists the customer's contact numbers and sends add and edit requests to the profile coordinator.
 * onViewCreated sets up the list, the button and the observers, logs an analytics event, and then
 * asks the view model to load. Each non-null contactNumbers value refreshes the one adapter and
 * shows the add button only while unused number types remain. Tapping a row reopens the change
 * screen with the row's own pair and type.
 */
package com.solmenix.cxr.yourprofile.contactnumber

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.network.model.NumberType
import com.solmenix.cxr.network.model.PhoneNumbers
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.setVisibility
import com.solmenix.cxr.yourprofile.YourProfileCoordinator

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ContactNumberFragment : Fragment(), ContactNumberAdapter.Listener, SolmenixAppBarLayout.Listener {

    /**
     * The lazy delegates resolve on first use, which is in onViewCreated, once the fragment is
     * attached.
     */
    private val viewModel by lazy { getViewModel<ContactNumberViewModel>() }
    private val analytics by lazy { getKoin().rootScope.get<AppAnalytics>() }
    private val coordinator by lazy { getKoin().rootScope.get<YourProfileCoordinator>() }

    /**
     * Created on the first non-null numbers and reused afterwards, so later updates only swap its
     * data.
     */
    private var adapter: ContactNumberAdapter? = null

    companion object {
        fun newInstance() = ContactNumberFragment()
        const val Tag = "ContactNumberFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_contact_number, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize recycler view
        requireView().findViewById<RecyclerView>(R.id.contactNumbersRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
        }

        setViewListeners()
        setViewModelObservers()

        analytics.trackEvent(AnalyticsEvent.YourProfile.OpenContactNumber())
        viewModel.loadContactNumbers()
    }

    private fun setViewListeners() {
        requireView().findViewById<Button>(R.id.addNewButton).setOnClickListener {
            // With no attached activity, the tap does nothing.
            activity?.let {
                // Adding passes only the unused types and no existing pair, so the new number
                // cannot take a type already in use.
                coordinator.onChangeContactNumberSelected(it, viewModel.unusedNumberTypes())
            }
        }
    }

    private fun setViewModelObservers() {
        viewModel.isLoading.observe(viewLifecycleOwner, Observer { isLoading ->
            requireView().findViewById<ConstraintLayout>(R.id.loadingView).setVisibility(isLoading)
        })

        viewModel.contactNumbers.observe(viewLifecycleOwner, Observer { contactNumbers ->
            contactNumbers?.let { setContactNumbers(it) }
        })
    }

    private fun setContactNumbers(numbers: PhoneNumbers) {
        adapter?.let {
            it.numbers = numbers
        } ?: run {
            adapter = ContactNumberAdapter(this, numbers)
        }

        // The adapter is attached on every update, so a newly created view gets the kept adapter
        // again after the old view is destroyed.
        requireView().findViewById<RecyclerView>(R.id.contactNumbersRecyclerView).run {
            adapter = this@ContactNumberFragment.adapter
        }

        requireView().findViewById<Button>(R.id.addNewButton).run {
            // A null or empty set of unused types hides the button, because every type already has
            // a number.
            visibility = if (viewModel.unusedNumberTypes().isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    override fun onEditNumber(type: NumberType) {
        // The type comes from a row bound by this same adapter, so a matching pair is expected,
        // and first throws if none matches.
        adapter?.numbers?.toList()?.first { it.first == type }?.let {
            // The row's own type is added so that the edit screen can keep it; e.g. unused [C] for
            // a row of type A gives [C, A].
            val unusedTypes = viewModel.unusedNumberTypes() + it.first
            activity?.let { activity ->
                coordinator.onChangeContactNumberSelected(activity, unusedTypes, it)
            }
        }
    }
}
