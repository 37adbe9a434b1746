/*
 * Displays the user's billing address one part per line and offers a button that opens a
 * report-problem message about it. The address reaches the fragment only through the argument
 * Bundle set by newInstance, is read in onCreate and is rendered in onViewCreated.
 */
package com.solmenix.cxr.yourprofile.billingaddress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.utils.NewInstanceFragmentException

import org.koin.android.ext.android.inject

class BillingAddressFragment : Fragment() {

  private val coordinator: MainCoordinator by inject()
  private lateinit var billingAddress: BillingAddress

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Throws if the fragment was created without newInstance; the framework restores the arguments
    // Bundle on recreation, so the address survives it.
    billingAddress = arguments?.getParcelable(ArgBillingAddress) ?: throw NewInstanceFragmentException()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_billing_address, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<TextView>(R.id.currentBillingAddressTextView).text =
      billingAddress.getFullAddress("\n")

    setViewListeners()
  }

  private fun setViewListeners() {
    // view!! relies on this being called from onViewCreated, after the view exists; activity?.let
    // skips the click if the fragment is no longer attached.
    view!!.findViewById<Button>(R.id.billingAddressSendMessage).setOnClickListener {
      activity?.let {
        coordinator.showReportProblemMessage(
          activity = it,
          subject = getString(R.string.message_address_incorrect)
        )
      }
    }
  }

  companion object {
    const val Tag = "BillingAddressFragment"
    const val ArgBillingAddress = "billing_address"

    fun newInstance(billingAddress: BillingAddress) =
      BillingAddressFragment().apply {
        arguments = Bundle().apply {
          putParcelable(ArgBillingAddress, billingAddress)
        }
      }
  }
}
