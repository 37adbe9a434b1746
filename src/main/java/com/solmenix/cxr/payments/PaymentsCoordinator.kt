/*
 * Routes the payment flow between screens by pushing, popping or showing fragments on the
 * activity's supportFragmentManager, finding them again by string tags. The make-payment screen is
 * the hub: start pushes it, and the card-selection and add-card paths write the chosen method into
 * its arguments, then pop back to it. Confirmation, receipt and failure screens open over it.
 * Billing addresses reach the add-card screen the same way, through its arguments. Leaving the
 * flow marks the make-payment screen for reset and hands control to mainCoordinator.
 */
package com.solmenix.cxr.payments

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.solmenix.cxr.Coordinator
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.NewPaymentCard
import com.solmenix.cxr.business.model.PaymentCardInterface
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.TabBarItemType
import com.solmenix.cxr.network.model.BillingAddress
import com.solmenix.cxr.network.model.PaymentError
import com.solmenix.cxr.payments.addcard.AddNewBillingAddressFragment
import com.solmenix.cxr.payments.addcard.AddPaymentCardFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentConfirmationFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.paymentfailure.PaymentFailureFragment
import com.solmenix.cxr.payments.receipt.PaymentReceiptFragment
import com.solmenix.cxr.payments.selectcard.SelectCardFragment
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.modalFragment
import com.solmenix.cxr.utils.pushFragment

class PaymentsCoordinator(private val mainCoordinator: MainCoordinator) : Coordinator {

    /**
     * Flag 0 pops every entry above the named one but keeps that entry, so the make-payment screen
     * ends up on top; if no fragment carries that tag, it pops back to MainFragment.tag instead.
     */
    fun returnToMakePayment(activity: FragmentActivity) {
        val tagToPopTo =
            if (activity.supportFragmentManager.findFragmentByTag("MakePaymentFragment") == null) {
                MainFragment.tag
            } else {
                "MakePaymentFragment"
            }
        activity.supportFragmentManager.popBackStack(tagToPopTo, 0)
    }

    /**
     * Looks up the pushed make-payment fragment first and otherwise asks mainCoordinator for the
     * PAY_BILL tab; if the result is of another type, the safe cast yields null rather than
     * throwing.
     */
    private fun makePaymentFragment(activity: FragmentActivity): MakePaymentFragment? {
        return (activity.supportFragmentManager.findFragmentByTag("MakePaymentFragment")
            ?: mainCoordinator.provideTab(TabBarItemType.PAY_BILL)) as? MakePaymentFragment
    }

    /**
     * Returns null when no fragment carries the tag.
     */
    private fun addNewCardFragment(activity: FragmentActivity): AddPaymentCardFragment? {
        return activity.supportFragmentManager.findFragmentByTag("AddPaymentCardFragment") as AddPaymentCardFragment?
    }

    fun start(activity: FragmentActivity, amount: Int?, topUpMeterProduct: TopUpMeterProduct?) {
        val fragment = MakePaymentFragment.newInstance(
            amount = amount,
            topUpMeterProduct = topUpMeterProduct
        )
        // The tag must match the literal that returnToMakePayment and makePaymentFragment look up,
        // or later lookups will miss this screen.
        activity.supportFragmentManager.pushFragment(
            fragment,
            "MakePaymentFragment"
        )
    }

    fun addNewPaymentCard(activity: FragmentActivity) {
        val fragment = AddPaymentCardFragment.newInstance()
        activity.supportFragmentManager.pushFragment(
            fragment,
            "AddPaymentCardFragment"
        )
    }

    fun selectPaymentCard(activity: FragmentActivity, supportsGooglePay: Boolean) {
        val fragment = SelectCardFragment.newInstance(supportsGooglePay)
        activity.supportFragmentManager.pushFragment(
            fragment,
            SelectCardFragment.Tag
        )
    }

    /**
     * These three handlers share one order: write the choice into the make-payment fragment's
     * arguments first, then pop back, so the choice is already in place when that screen returns
     * to the top.
     */
    fun googlePaySelectedFromSelectCard(activity: FragmentActivity) {
        MakePaymentFragment.updateArguments(
            makePaymentFragment(activity),
            googlePay = true
        )
        returnToMakePayment(activity)
    }

    fun makeAPayment(activity: FragmentActivity, paymentCard: SavedPaymentMethod) {
        MakePaymentFragment.updateArguments(
            makePaymentFragment(activity),
            savedCard = paymentCard
        )
        returnToMakePayment(activity)
    }

    fun makeAPaymentFromNewCard(activity: FragmentActivity, paymentCard: NewPaymentCard) {
        MakePaymentFragment.updateArguments(
            makePaymentFragment(activity),
            newCard = paymentCard
        )
        returnToMakePayment(activity)
    }

    /**
     * If an add-card screen is already on the stack, the address goes into its existing arguments
     * under NewBillingAddress and the stack pops back to it; otherwise a new add-card screen is
     * pushed with the address passed to newInstance.
     */
    fun addNewAddressToNewPaymentCard(activity: FragmentActivity, address: BillingAddress) {
        val currentFragment = addNewCardFragment(activity)
        currentFragment?.let {
            // When that fragment has no arguments bundle, the safe call skips the write but the
            // pop still happens.
            it.arguments?.putParcelable("NewBillingAddress", address)
            activity.supportFragmentManager.popBackStack(
                currentFragment.tag,
                0
            )
        } ?: run {
            val fragment = AddPaymentCardFragment.newInstance(address)
            activity.supportFragmentManager.pushFragment(
                fragment,
                "AddPaymentCardFragment"
            )
        }
    }

    fun showPaymentReceipt(activity: FragmentActivity) {
        val fragment = PaymentReceiptFragment.newInstance()
        activity.supportFragmentManager.modalFragment(
            fragment,
            "PaymentReceiptFragment"
        )
    }

    /**
     * paymentError defaults to null and is passed to the failure screen unchanged.
     */
    fun showPaymentFailure(activity: FragmentActivity, paymentError: PaymentError? = null) {
        val fragment = PaymentFailureFragment.newInstance(paymentError)
        activity.supportFragmentManager.modalFragment(
            fragment,
            "PaymentFailure"
        )
    }

    fun showAddNewBillingAddress(activity: FragmentActivity) {
        val fragment = AddNewBillingAddressFragment.newInstance()
        activity.supportFragmentManager.pushFragment(
            fragment,
            "AddNewBillingAddressFragment"
        )
    }

    fun viewStrugglingToPay(activity: FragmentActivity) {
        // Hands the link to whichever app handles ACTION_VIEW; startActivity throws
        // ActivityNotFoundException if no app can.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.energy-supplier.example/support/pay-a-bill"))
        activity.startActivity(intent)
    }

    fun viewCVVInfoModal(activity: FragmentActivity) {
        val title = activity.getString(R.string.what_is_security_code)
        val message = activity.getString(R.string.what_is_security_code_message)
        val confirmText = activity.getString(R.string.ok)
        val lottie = R.raw.lottie_popup_cvv
        // This dialog has only one button: secondaryCTA is null, and the primary button just
        // dismisses the dialog.
        val ecoDialog = SolmenixDialog.newInstance(
            title = title,
            message = message,
            primaryCTA = confirmText,
            secondaryCTA = null,
            lottieResId = lottie,
            listener = object : SolmenixDialog.SolmenixDialogListener {

                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
        ecoDialog.show(activity.supportFragmentManager, SolmenixDialog.tag)
    }

    fun confirmPayment(
        activity: FragmentActivity,
        card: PaymentCardInterface,
        paymentAmount: Double,
        onPay: (onComplete: () -> Unit) -> Unit
    ) {
        // The confirmation is created directly with the card, amount and onPay rather than through
        // a factory; onPay is given an onComplete callback when it is invoked.
        val confirmPaymentFragment = MakePaymentConfirmationFragment(card, paymentAmount, onPay)
        confirmPaymentFragment.show(
            activity.supportFragmentManager,
            "MakePaymentConfirmationFragment"
        )
    }

    fun goBack(activity: FragmentActivity) {
        activity.supportFragmentManager.popBackStack()
    }

    /**
     * Leaves the flow and resets the make-payment screen first, and only then tells
     * mainCoordinator that the payment finished.
     */
    fun paymentCompleted(activity: FragmentActivity) {
        returnToHomeScreen(activity)
        mainCoordinator.paymentCompleted()
    }

    fun returnToHomeScreen(activity: FragmentActivity) {
        makePaymentFragment(activity)?.let {
            // A bundle is created when none exists, so the Reset flag is never dropped by the safe
            // call below.
            if (it.arguments == null) {
                it.arguments = Bundle()
            }
            it.arguments?.putBoolean("Reset", true)
        }
        // The Reset flag is set even when the fragment was found through the PAY_BILL tab rather
        // than on the back stack.
        mainCoordinator.selectTab(activity, TabBarItemType.HOME)
    }
}
