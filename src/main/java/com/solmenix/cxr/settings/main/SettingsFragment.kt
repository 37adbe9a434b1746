/*
 * Settings screen that lists the view model's sections in a vertical RecyclerView and turns item
 * clicks into coordinator navigation. The coordinator comes from Koin injection and the view model
 * from Koin's viewModel delegate. The fragment passes itself to the adapter as the
 * SettingsListener, so clicks from every row end up in itemClicked.
 */
package com.solmenix.cxr.settings.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.settings.SettingsCoordinator
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsFragment : Fragment(), SettingsListener {

    companion object {
        val Tag = "SettingsFragment"

        fun newInstance() = SettingsFragment()
    }

    private val coordinator: SettingsCoordinator by inject()

    val settingsViewModel : SettingsViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Sets the layout manager before the adapter, and generates the sections again each time the
     * view is created. The list is looked up by id in the inflated fragment_settings layout.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.accountRecyclerView).layoutManager = layoutManager

        val adapter = SettingsAdapter(settingsViewModel.generateSettingsSections(), this)
        requireView().findViewById<RecyclerView>(R.id.accountRecyclerView).adapter = adapter
    }

    override fun itemClicked(item: SettingsSectionItem) {

        // A fragment detached from its activity has nothing to start the intent from, so the click
        // is ignored.
        val activity = getActivity() ?: return

        when(item) {
            SettingsSectionItem.PRIVACY -> coordinator.viewPrivacy(activity)
            SettingsSectionItem.TERMS -> coordinator.viewTerms(activity)
        }
    }

}
