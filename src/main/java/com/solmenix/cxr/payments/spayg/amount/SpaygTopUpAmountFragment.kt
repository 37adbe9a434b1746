/*
 * Lets the user choose a top-up amount for one meter and hands it to a Listener once it passes
 * validation. newInstance stores the TopUpMeterProduct in the arguments, and onViewCreated passes
 * it to the view model. The view model's productData observer then fills in the title and the
 * last-payment card. Keypad input and the quick-tap buttons write into the view model, whose
 * amountValue echoes back to the keypad and the amount text. Continue asks the view model to
 * validate: a valid amount in pence goes to the listener and analytics, while a failed check opens
 * a dialog offering the broken limit instead.
 */
package com.solmenix.cxr.payments.spayg.amount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_spayg_top_up_amount.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

class SpaygTopUpAmountFragment : Fragment() {

    private val analytics: AppAnalytics by inject()

    private val viewModel: SpaygTopUpAmountViewModel by viewModel()

    /**
     * Receives the validated amount. If setListener is never called, Continue still validates and
     * tracks analytics, but no listener is told.
     */
    private var mListener: Listener? = null

    /**
     * Cached by the productData observer and read only when building analytics meter points.
     */
    private var product: TopUpMeterProduct? = null

    interface Listener {
        /**
         * amount is in pence, e.g. 1000 for £10.
         */
        fun topUpAmount(amount: Int, product: TopUpMeterProduct?)
    }

    fun setListener(listener: Listener) {
        this.mListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spayg_top_up_amount, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observers are bound to viewLifecycleOwner here, after the view exists. A product posted
        // from onViewCreated still arrives, because LiveData hands its latest value to a new
        // observer.
        observeViewModel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this argument no product is posted, so the title and previous-payment card stay
        // as inflated.
        arguments?.getParcelable<TopUpMeterProduct>(METER_POINT)?.let {
            viewModel.setProduct(it)
        }
        observeView()
    }

    private fun setProduct(product: TopUpMeterProduct) {
        this.product = product
        FuelType.valueOf(product.meterPoint.fuelType)?.let { fuelType ->
            requireView().topUpTitle.text = String.format(getString(R.string.topup_meter), getString(fuelType.nameResId).toLowerCase(Locale.getDefault()))
            product.lastPayment?.let { lastPayment ->
                requireView().previousTopUpCard.visibility = View.VISIBLE
                requireView().previousTopUpImageView.setImageResource(fuelType.previousIconResId)
                // lastPayment.amount is in pence, so 2550 is formatted as currency from 25.5.
                requireView().previousTopUpTitle.text = String.format(getString(R.string.topup_last_amount), getString(fuelType.nameResId).toLowerCase(Locale.getDefault()), BalanceFormatter.formatCurrency(lastPayment.amount.toDouble() / 100))
            } ?: run {
                requireView().previousTopUpCard.visibility = View.GONE
            }
        }
    }

    private fun analyticsMeterPoints(): List<AnalyticsEvent.Payment.AnalyticsMeterPoint> {
        // Gives an empty list when no product has arrived yet, so the event can still be tracked.
        return product?.let { listOf(AnalyticsEvent.Payment.AnalyticsMeterPoint(it.meterPoint)) } ?: listOf()
    }

    private fun observeViewModel() {
        viewModel.amountValue.observe(viewLifecycleOwner, { value ->
            requireView().numberpad.setCurrentValue(value)
            requireView().amountTextView.text = value
        })
        viewModel.productData.observe(viewLifecycleOwner, { product ->
            setProduct(product)
        })
    }

    private fun observeView() {
        requireView().numberpad.setOnChangeListener(object: NumberKeypadView.OnChangeListener {
            override fun onValueChanged(value: String) {
                viewModel.updateInput(value)
            }
        })
        requireView().buttonQuickTap1.setOnClickListener {
            // Quick taps pass pence: 1000, 2000 and 5000 are £10, £20 and £50, and 9900 equals the
            // view model's maximum.
            viewModel.selectedAmount(1000)
        }
        requireView().buttonQuickTap2.setOnClickListener {
            viewModel.selectedAmount(2000)
        }
        requireView().buttonQuickTap3.setOnClickListener {
            viewModel.selectedAmount(5000)
        }
        requireView().buttonQuickTap4.setOnClickListener {
            viewModel.selectedAmount(9900)
        }

        requireView().continueButton.setOnClickListener {
            try {
                val validatedAmount = viewModel.validateAmount()
                // The product handed on is read from the view model's LiveData, which is fed by
                // the same posts as the cached field.
                mListener?.topUpAmount(validatedAmount, viewModel.productData.value)
                // Analytics receives pounds, e.g. 2500 pence becomes 25.0.
                analytics.trackEvent(AnalyticsEvent.Payment.TopUpAmountSelected(validatedAmount.toDouble() / 100, analyticsMeterPoints()))
            } catch (e: SpaygTopUpAmountViewModel.ValidationException) {
                when (e.type) {
                    SpaygTopUpAmountViewModel.ValidationException.Type.REQUIRES_MINIMUM_AMOUNT -> {
                        showInvalidAmountDialog(true)
                    }
                    SpaygTopUpAmountViewModel.ValidationException.Type.EXCEEDED_MAXIMUM_AMOUNT -> {
                        showInvalidAmountDialog(false)
                    }
                }
            }
        }
    }

    private fun showInvalidAmountDialog(belowMin: Boolean) {
        // Example: below the minimum, limit is 200 and amount reads "£2.00".
        val limit = if (belowMin) viewModel.minimumTopUpAmount else viewModel.maximumTopUpAmount
        val amount = String.format("£%.2f", limit.toDouble() / 100)
        val message = String.format(if (belowMin) getString(R.string.topup_minimum_top_up) else getString(R.string.topup_maximum_top_up), amount)
        val title = getString(R.string.topup_uh_oh)
        val okLabel = getString(R.string.ok)
        var topUp = getString(R.string.topup_meter)
        topUp = String.format(topUp, amount)
        showSolmenixDialog(title, message,  false, okLabel, topUp, R.raw.lottie_popup_error, false, 0, object: SolmenixDialog.SolmenixDialogListener {
            override fun onSecondaryClicked(dialog: SolmenixDialog) {
                // Replaces the input with the limit that was broken, so 200 shows as "2" and the
                // next Continue passes validation.
                viewModel.selectedAmount(if (belowMin) viewModel.minimumTopUpAmount else viewModel.maximumTopUpAmount)
                dialog.dismiss()
            }
        })
    }

    companion object {
        const val TAG = "SpaygTopUpAmountFragment"

        const val METER_POINT = "meter_point"

        fun newInstance(meterPoint: TopUpMeterProduct) =
            SpaygTopUpAmountFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(METER_POINT, meterPoint)
                }
            }
    }
}
