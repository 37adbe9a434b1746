package com.solmenix.cxr.payments

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.wallet.WalletStandIn
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.login.shownDialog
import com.solmenix.cxr.main.mainFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.makeapayment.PaymentActivity
import com.solmenix.cxr.payments.selectcard.SelectCardAdapter
import com.solmenix.cxr.payments.selectcard.SelectCardFragment
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.SolmenixDialog
import com.stripe.android.StripeStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Payment screens reached through the app, with the billing stand-ins reset after each test. */
abstract class PaymentsTest : AppTest() {

    @After
    fun resetBillingStandIns() {
        StripeStandIn.paid = false
        WalletStandIn.paymentDataJson = null
    }

    /** The make-payment screen once loaded: the Pay bill tab or a pushed one. */
    fun FragmentActivity.loadedPayment(): MakePaymentFragment {
        waitFor { (visibleFragment() as? MakePaymentFragment ?: mainFragment().shownTab())?.makePaymentViewModel?.isLoaded?.value == true }
        return visibleFragment() as? MakePaymentFragment ?: mainFragment().shownTab()!!
    }

    /** Picks a row of the saved cards screen, opened from the payment method selector. */
    fun FragmentActivity.chooseCardRow(payment: MakePaymentFragment, row: Int) {
        payment.view<View>(R.id.changeMethodButton).performClick()
        lateinit var list: RecyclerView
        waitFor {
            list = (visibleFragment() as? SelectCardFragment)?.view(R.id.recyclerView) ?: return@waitFor false
            (list.adapter as SelectCardAdapter).cards.isNotEmpty() && list.rows().size == list.adapter!!.itemCount
        }
        list.rows()[row].findViewById<View>(R.id.cardView).performClick()
    }

    /** The shown dialog's message, after which its primary button closes it. */
    fun FragmentActivity.dialogMessage(): String = answerDialog(secondary = false).first()

    /** The shown dialog's message and second button's text, after which one of its buttons is tapped. */
    fun FragmentActivity.answerDialog(secondary: Boolean): List<String> {
        lateinit var dialog: SolmenixDialog
        waitFor { shownDialog()?.takeIf { it.view != null }?.also { dialog = it } != null }
        val texts = listOf(dialog.text(R.id.detailTextView), dialog.text(R.id.secondaryButton))
        (if (secondary) dialog.view(R.id.secondaryButton) else dialog.view<SolmenixButton>(R.id.primaryButton).findViewById<View>(R.id.button)).performClick()
        waitFor { !dialog.isAdded }
        return texts
    }

    /** Runs the PaymentActivity the app started for a result and hands its result back, as the system does. */
    fun FragmentActivity.runGooglePay() {
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(PaymentActivity::class.java.name, started.intent.component?.className)
        val googlePay = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        waitFor { googlePay.isFinishing }
        shadowOf(this).receiveResult(started.intent, shadowOf(googlePay).resultCode, shadowOf(googlePay).resultIntent)
    }
}

/** The tab screen MainFragment shows, when it is a T. */
inline fun <reified T : Fragment> MainFragment.shownTab(): T? = activeFragment?.takeIf { it.isVisible } as? T

fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

fun Fragment.text(id: Int): String = view<TextView>(id).text.toString()

/** The row views of a list, in adapter order. */
fun RecyclerView.rows(): List<View> = (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }

/** Types as the keyboard does, a character at a time into the focused field, so input filters apply. */
fun EditText.typeKeys(text: String) {
    requestFocus()
    text.forEach { getText().append(it) }
}
