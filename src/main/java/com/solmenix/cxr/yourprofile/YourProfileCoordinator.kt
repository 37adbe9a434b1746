/*
 * Routes profile menu choices to screens: each method builds the target fragment through its
 * newInstance factory, passing along the data it needs, and pushes it onto the given activity's
 * supportFragmentManager under a fixed tag. No state is kept between calls, so callers must supply
 * the current email, address or number types each time.
 */
package com.solmenix.cxr.yourprofile

import androidx.fragment.app.FragmentActivity

import com.solmenix.cxr.Coordinator
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.NumberType
import com.solmenix.cxr.utils.pushFragment
import com.solmenix.cxr.yourprofile.billingaddress.BillingAddressFragment
import com.solmenix.cxr.yourprofile.changeemail.ChangeEmailFragment
import com.solmenix.cxr.yourprofile.changepassword.ChangePasswordFragment
import com.solmenix.cxr.yourprofile.contactnumber.ChangeContactNumberFragment
import com.solmenix.cxr.yourprofile.contactnumber.ContactNumberFragment

class YourProfileCoordinator(
  private val mainCoordinator: MainCoordinator
) : Coordinator {

  fun onChangeEmailSelected(
    activity: FragmentActivity,
    currentEmail: String
  ) {
    val changeEmailFragment = ChangeEmailFragment.newInstance(currentEmail)

    // Any lookup of these fragments by tag has to match the tag strings used here.
    activity.supportFragmentManager.pushFragment(
      changeEmailFragment,
      "ChangeEmailFragment"
    )
  }

  fun onPasswordSelected(
    activity: FragmentActivity,
    currentEmail: String
  ) {
    val passwordFragment = ChangePasswordFragment.newInstance(currentEmail)

    activity.supportFragmentManager.pushFragment(
      passwordFragment,
      "ChangePasswordFragment"
    )
  }

  fun onContactNumberSelected(
    activity: FragmentActivity
  ) {
    activity.supportFragmentManager.pushFragment(
      ContactNumberFragment.newInstance(),
      "ContactNumberFragment"
    )
  }

  fun onBillingAddressSelected(
    activity: FragmentActivity,
    billingAddress: BillingAddress
  ) {
    val billingAddressFragment = BillingAddressFragment.newInstance(billingAddress)

    // Uses the fragment's own Tag constant, which holds "BillingAddressFragment".
    activity.supportFragmentManager.pushFragment(
      billingAddressFragment,
      BillingAddressFragment.Tag
    )
  }

  /**
   * editNumber defaults to null and is forwarded unchanged together with types; whatever value is
   * passed, the fragment is pushed under the tag "AddContactNumberFragment".
   */
  fun onChangeContactNumberSelected(
    activity: FragmentActivity,
    types: List<NumberType>,
    editNumber: Pair<NumberType, String>? = null
  ) {
    activity.supportFragmentManager.pushFragment(
      fragment = ChangeContactNumberFragment.newInstance(types, editNumber),
      tag = "AddContactNumberFragment"
    )
  }
}
