/*
 * Runs the payment screen, which takes a payment amount or a meter top-up and pays it by card
 * through Stripe or through Google Pay. The arguments bundle holds the selected card, the Google
 * Pay flag, the amount in pence, the top-up product and a reset flag. update() copies these into
 * MakePaymentViewModel each time the screen becomes visible, and LiveData observers redraw the
 * views from the view model. A card payment goes from validation to the coordinator's
 * confirmation, then to pay(), which creates a payment intent, and then to Stripe confirmation,
 * which returns in onActivityResult. A Google Pay payment makes a round trip through
 * PaymentActivity before the same Stripe confirmation, and both paths end in paymentDone.
 */
package com.solmenix.cxr.payments.makeapayment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.NewPaymentCard
import com.solmenix.cxr.business.model.PaymentCardInterface
import com.solmenix.cxr.business.model.PaymentEnabledStatus
import com.solmenix.cxr.business.model.SavedPaymentMethod
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.network.model.AccountsError
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.SolmenixErrorException
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.network.model.PaymentError
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.ReloadableFragment
import com.solmenix.cxr.utils.setVisibility
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.utils.underlineText
import com.solmenix.cxr.views.BalanceView
import com.google.android.gms.common.api.Status
import com.google.android.gms.wallet.PaymentData
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.exception.CardException
import com.stripe.android.exception.StripeException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent

import java.text.DecimalFormat

import kotlin.math.abs

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Implements ReloadableFragment, so a host can ask it to reload the account data through
 * reloadRequested.
 */
class MakePaymentFragment : Fragment(), ReloadableFragment {

    private val coordinator: PaymentsCoordinator by inject()
    private val analytics: AppAnalytics by inject()
    internal val makePaymentViewModel: MakePaymentViewModel by viewModel()
    /**
     * Always writes two decimal places without grouping; for example 7 becomes "7.00" and 25.5
     * becomes "25.50".
     */
    private val currencyFormatter = DecimalFormat("0.00")

    /**
     * Holds the completion callback that the coordinator's confirmation step passes to pay(); it
     * is invoked when a Stripe result arrives in onActivityResult, or when pay() fails before
     * confirming.
     */
    private var onFinished: (() -> Unit)? = null

    /**
     * Assigned in onActivityCreated only when an activity is attached; finalisePayment and the
     * Stripe branch of onActivityResult read it.
     */
    private lateinit var stripe: Stripe

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_make_payment, container, false)
    }

    /**
     * The view already exists at this point, so the listeners and observers, which all look views
     * up through requireView(), can be attached here once.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        addViewObservers()
        observeViewModel()

        activity?.let {
            // Reads the publishable key from Stripe's PaymentConfiguration and builds the Stripe
            // client that later confirms payment intents and parses their results.
            val publishableKey = PaymentConfiguration.getInstance(it).publishableKey
            stripe = Stripe(it, publishableKey)

            makePaymentViewModel.updateIsGooglePaySupported(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.strugglingToPayButton).underlineText()

        // Binds the account observation to the view lifecycle, so it stops when the view is
        // destroyed.
        makePaymentViewModel.observeAccount(viewLifecycleOwner)

        arguments?.let {
            // getInt returns 0 when the key is absent, so a missing amount and an amount of zero
            // are both skipped; for example 2550 pence becomes 25.5 pounds through the
            // floating-point divisor.
            val initialPaymentAmountInPence = it.getInt(AMOUNT)
            if (initialPaymentAmountInPence > 0) {
                makePaymentViewModel.setInitialPaymentAmount(initialPaymentAmountInPence / PENCE_IN_POUND)
            }
        }
    }

    /**
     * Showing a hidden fragment does not call onResume, so update() also runs here to pick up
     * arguments changed while the fragment was hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            update()
        }
    }

    override fun onResume() {
        super.onResume()
        update()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code used when starting the Google Pay flow
        if (requestCode == PaymentActivity.REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    handleGooglePaySuccessfulResult(data)
                }
                Activity.RESULT_CANCELED -> {
                    handleGooglePayCancelledResult(data)
                }
            }
        } else {
            // Every other request code is treated as a Stripe confirmation result. The
            // confirmation flow is told it has finished before the result is parsed.
            onFinished?.invoke()
            // Stripe parses the returned data; onSuccess receives the intent, whose status decides
            // the outcome, and onError receives any failure while processing the result.
            stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
                override fun onSuccess(result: PaymentIntentResult) {
                    handleCardPaymentSuccessful(result.intent.status)
                }

                override fun onError(e: Exception) {
                    handleCardPaymentFailed(e)
                }
            })
        }
    }


    /**
     * Every status other than Succeeded, including null, is reported as a confirmation failure;
     * only Succeeded reaches paymentDone with no error.
     */
    private fun handleCardPaymentSuccessful(status: StripeIntent.Status?) {
        val error = if (status != StripeIntent.Status.Succeeded) {
            PaymentError(getString(R.string.payment_failure_failed_to_confirm))
        } else {
            null
        }
        paymentDone(error)
    }

    private fun handleCardPaymentFailed(exception: Exception) {
        // For a StripeException whose cause is a CardException, the text comes from errorMessage.
        // Otherwise it is the exception's localized message, or an empty string. The Stripe error
        // type and HTTP status code travel with it, and other exceptions get a generic message.
        val error = if (exception is StripeException) {
            val message = (exception.cause as? CardException)?.let {
                errorMessage(it)
            } ?: exception.localizedMessage
            PaymentError(
                message ?: "",
                exception.stripeError?.type,
                exception.statusCode
            )
        } else {
            PaymentError(getString(R.string.payment_unsuccessful_message))
        }
        paymentDone(error)
    }

    private fun handleGooglePaySuccessfulResult(data: Intent?) {
        // Catches anything thrown in the coroutine, including failures from createPayment. It uses
        // the SolmenixErrorException message when there is one, reports the failure and unlocks
        // the screen.
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            val message = (throwable as? SolmenixErrorException)?.error?.message ?: "google pay failed"
            val error = PaymentError(message)
            paymentDone(error)
            updateGooglePayInProgress(false)
        }
        // Runs on the main dispatcher, so the handler and finalisePayment can touch views
        // directly.
        CoroutineScope(Dispatchers.Main).launch(errorHandler) {
            // Missing intent data or payment data ends the coroutine without reporting anything,
            // but the screen is unlocked.
            val paymentData = PaymentData.getFromIntent(data ?: return@launch updateGooglePayInProgress(false))
            val payment = makePaymentViewModel.createPayment(paymentData ?: return@launch updateGooglePayInProgress(false))
            // When a payment is created, its client secret goes to Stripe confirmation with the
            // save-card flag set to false; the Stripe result then comes back through
            // onActivityResult like a card payment.
            payment?.let {
                finalisePayment(it.clientSecret, false)
            }
        }
    }

    private fun handleGooglePayCancelledResult(data: Intent?) {
        // The "error" extra, when present, is read as a Play services Status, and only its message
        // is logged; with or without it, the processing state is cleared.
        val status = data?.getParcelableExtra<Status>("error")
        if (status != null) {
            Timber.e(status.statusMessage)
        }
        updateGooglePayInProgress(false)
    }

    /**
     * Also triggered by the swipe-to-refresh listener.
     */
    override fun reloadRequested() {
        makePaymentViewModel.load()
    }


    private fun update() {
        // With the reset flag set, the view model is reset and the flag is cleared so that the
        // next resume does not reset again. The single-argument updateArguments call uses its
        // defaults, which also clears SAVED_CARD and NEW_CARD and sets GOOGLE_PAY to false.
        if (arguments?.getBoolean(RESET) == true) {
            makePaymentViewModel.reset()
            arguments?.putBoolean(RESET, false)
            updateArguments(arguments)
        } else {

            // Without a reset, the card choices in the bundle are pushed into the view model on
            // every update. The coordinator can therefore change the selection by rewriting the
            // arguments before the fragment is shown again; an absent card key passes null.
            arguments?.let {
                makePaymentViewModel.updateUsingGooglePay(it.getBoolean(GOOGLE_PAY))
            }
            makePaymentViewModel.setNewCard(arguments?.getParcelable(NEW_CARD))
            makePaymentViewModel.setSavedCard(arguments?.getParcelable(SAVED_CARD))
        }

        // The top-up product is read on every update, whether or not a reset occurred; its meter
        // point's fuel type selects the layout.
        val topUpMeterProduct = arguments?.getParcelable<TopUpMeterProduct?>(TOP_UP_PRODUCT)
        makePaymentViewModel.topUpMeterProduct = topUpMeterProduct
        updateTopUpType(FuelType.valueOf(topUpMeterProduct?.meterPoint?.fuelType))

        updateButtons()
    }

    private fun updateTopUpType(fuelType: FuelType?) {
        // A null fuel type means an ordinary payment, which shows the balance and the amount entry
        // field. A non-null type shows the top-up card with the fuel icon and label.
        requireView().findViewById<CardView>(R.id.topUpAmountLayout).visibility = if (fuelType == null) GONE else VISIBLE
        requireView().findViewById<TextView>(R.id.emergencyCreditLabel).visibility = if (fuelType == null) GONE else VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.balanceContainer).visibility = if (fuelType == null) VISIBLE else GONE
        requireView().findViewById<CardView>(R.id.paymentAmountContainer).visibility = if (fuelType == null) VISIBLE else GONE

        fuelType?.let {
            requireView().findViewById<ImageView>(R.id.topUpFuelTypeIcon).setImageResource(it.iconResId)
            requireView().findViewById<TextView>(R.id.topUpFuelTypeLabel).text = getString(it.nameResId)
        }
    }

    private fun updateButtons() {
        // Both buttons stay hidden until isLoaded is true, and then at most one shows, chosen by
        // the type of the current payment option.
        requireView().findViewById<ImageButton>(R.id.googlePayButton).setVisibility(
            makePaymentViewModel.paymentMethod.value is MakePaymentViewModel.PaymentOption.GooglePayOption
                    && makePaymentViewModel.isLoaded.value == true
        )

        requireView().findViewById<SolmenixButton>(R.id.payButton).setVisibility(
            makePaymentViewModel.paymentMethod.value is MakePaymentViewModel.PaymentOption.CardPaymentOption
                    && makePaymentViewModel.isLoaded.value == true
        )
        // Enablement is left to the view model's rule, which is applied again whenever the amount
        // changes.
        requireView().findViewById<SolmenixButton>(R.id.payButton).isEnabled =
            makePaymentViewModel.isPayButtonEnabled()
    }

    private fun addViewObservers() {
        // Opens the struggling-to-pay flow through the coordinator; nothing happens without a host
        // activity.
        requireView().findViewById<Button>(R.id.strugglingToPayButton).setOnClickListener {
            activity?.let { coordinator.viewStrugglingToPay(it) }
        }

        // Changing the payment method is logged as choosing card payment and hands off to the
        // coordinator's card picker.
        requireView().findViewById<PaymentMethodSelectorView>(R.id.paymentMethodSelectorView)
            .setOnChangePaymentMethodListener {
                analytics.trackEvent(AnalyticsEvent.Payment.SelectPayByCard())
                selectCard()
            }

        requireView().findViewById<SolmenixButton>(R.id.payButton).setOnClickListener {
            analytics.trackEvent(AnalyticsEvent.Payment.SelectPayButton(makePaymentViewModel.paymentAmount.value!!))
            tappedPay()
        }

        requireView().findViewById<ImageButton>(R.id.googlePayButton).setOnClickListener {
            analytics.trackEvent(AnalyticsEvent.Payment.SelectPayGooglePay())
            payViaGooglePay()
        }

        // A pull-to-refresh reloads the view model; the spinner follows isRefreshing through
        // observeViewModel.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            reloadRequested()
        }

        observePaymentInput()
    }

    private fun observePaymentInput() {
        requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                // Text is forwarded only while the field has focus, so text this fragment sets
                // while the field is unfocused does not go back into the view model. An empty or
                // null edit is forwarded as an empty string.
                override fun afterTextChanged(text: Editable?) {
                    if (requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).isFocused) {
                        makePaymentViewModel.userUpdatePaymentAmount(text?.toString() ?: "")
                    }
                }
            })

        requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On Done, the field is rewritten in two-decimal form and focus is dropped;
                    // returning false leaves the action unconsumed, so the default Done handling
                    // still runs.
                    requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).setText(
                        currencyFormatter.format(
                            makePaymentViewModel.paymentAmount.value!!
                        )
                    )
                    requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).clearFocus()
                }
                false
            }

        requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput)
            .setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Losing focus normalises the text; for example "5" becomes "5.00". Gaining
                    // focus clears exactly "0.00", so the user does not type after a placeholder
                    // zero.
                    requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).setText(
                        currencyFormatter.format(
                            makePaymentViewModel.paymentAmount.value!!
                        )
                    )
                } else if (requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).text.toString() == "0.00") {
                    requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).text?.clear()
                }
            }

        // The assignment replaces any filters set in the layout with this one filter.
        requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).filters = arrayOf(
            CurrencyInputFilter()
        )
    }

    private fun observeViewModel() {
        makePaymentViewModel.accountBalance.observe(viewLifecycleOwner, Observer {
            handleBalanceAmountChanged(it)
        })

        makePaymentViewModel.paymentAmount.observe(viewLifecycleOwner, Observer {
            handlePaymentAmountChanged(it)
        })

        // Payment method and load state are observed with the same refresh, because each one
        // changes both the selector and which pay button is visible.
        makePaymentViewModel.paymentMethod.observe(viewLifecycleOwner, Observer {
            updatePaymentMethod()
            updateButtons()
        })

        makePaymentViewModel.isLoaded.observe(viewLifecycleOwner, Observer {
            updatePaymentMethod()
            updateButtons()
        })

        makePaymentViewModel.isRefreshing.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = it
        })
        // Pending and closed accounts replace the form with an explanation panel; any other
        // status, or null, restores the form.
        makePaymentViewModel.paymentEnabled.observe(viewLifecycleOwner, Observer {
            it?.let {
                when (it) {
                    PaymentEnabledStatus.ACCOUNT_PENDING -> {
                        showPaymentUnavailable(
                            R.string.account_pending,
                            R.string.payment_account_pending_message
                        )

                    }
                    PaymentEnabledStatus.ACCOUNT_CLOSED -> {
                        showPaymentUnavailable(
                            R.string.account_closed,
                            R.string.payment_account_closed_message
                        )
                    }
                    else -> {
                        hidePaymentUnavailable()
                    }
                }
            } ?: hidePaymentUnavailable()
        })
    }

    private fun showPaymentUnavailable(title: Int, message: Int) {
        // The form and the unavailable panel are toggled as a pair, so only one of them shows at a
        // time.
        requireView().findViewById<NestedScrollView>(R.id.contentHolder).setVisibility(false)
        requireView().findViewById<LinearLayout>(R.id.accountClosedView).setVisibility(true)
        requireView().findViewById<TextView>(R.id.paymentUnavailableTitle).text = getString(title)
        requireView().findViewById<TextView>(R.id.paymentUnavailableMessage).text = getString(message)
    }

    private fun hidePaymentUnavailable() {
        requireView().findViewById<NestedScrollView>(R.id.contentHolder).setVisibility(true)
        requireView().findViewById<LinearLayout>(R.id.accountClosedView).setVisibility(false)
    }

    private fun updatePaymentMethod() {
        // Nothing is drawn before loading finishes; after that, the selector shows Google Pay or
        // the chosen card, depending on the option's type.
        if (makePaymentViewModel.isLoaded.value == true) {
            makePaymentViewModel.paymentMethod.value?.let { paymentOption ->
                if (paymentOption is MakePaymentViewModel.PaymentOption.GooglePayOption) {
                    requireView().findViewById<PaymentMethodSelectorView>(R.id.paymentMethodSelectorView)
                        .setGooglePay(true)
                } else if (paymentOption is MakePaymentViewModel.PaymentOption.CardPaymentOption) {
                    requireView().findViewById<PaymentMethodSelectorView>(R.id.paymentMethodSelectorView)
                        .setCard(paymentOption.card)
                }
            }
        }
    }

    private fun handleBalanceAmountChanged(balance: Double) {
        requireView().findViewById<BalanceView>(R.id.accountBalanceView).setBalance(balance)
    }

    private fun handlePaymentAmountChanged(paymentAmount: Double) {
        // A leading dot gets a zero prepended, so ".5" becomes "0.5" and can be parsed. If the
        // field is focused, that edit goes back through the text watcher.
        if (requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).text?.indexOf(".") == 0) {
            requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).text?.insert(0, "0")
        }
        val enteredPaymentAmount =
            requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).text.toString().let {
                if (it.isNotEmpty()) it.toDouble() else null
            }

        // A difference of more than half a penny means the view model's amount should replace the
        // field. For example, typed "25" against 25.5 becomes "25.50", while "25.5" against 25.50
        // is left alone so that typing is not disturbed.
        val enteredDifferentFromPayment = enteredPaymentAmount != null &&
                abs(enteredPaymentAmount - paymentAmount) > VALUE_DELTA

        // Before loading finishes, an empty field is filled with the amount; after loading, an
        // empty field stays empty while the user edits.
        val initialAmountWhenNothingEntered = enteredPaymentAmount == null &&
                makePaymentViewModel.isLoaded.value != true

        if (enteredDifferentFromPayment || initialAmountWhenNothingEntered) {
            requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput)
                .setText(currencyFormatter.format(paymentAmount))
        }
        updateTopUpAmount(paymentAmount)
        updatePayButtonText(paymentAmount)
        requireView().findViewById<SolmenixButton>(R.id.payButton).isEnabled =
            makePaymentViewModel.isPayButtonEnabled()
    }

    private fun updateTopUpAmount(amount: Double) {
        // The same formatted amount fills both the top-up line and its total.
        val formattedAmount = BalanceFormatter.formatCurrency(amount)
        requireView().findViewById<TextView>(R.id.topUpAmountTextView).text = formattedAmount
        requireView().findViewById<TextView>(R.id.topUpTotalTextView).text = formattedAmount
    }

    private fun updatePayButtonText(paymentAmount: Double) {
        // The two-decimal amount is substituted into the pay_amount string; for example 25.5 is
        // inserted as "25.50".
        requireView().findViewById<SolmenixButton>(R.id.payButton).setText(
            String.format(getString(R.string.pay_amount), currencyFormatter.format(paymentAmount)))
    }


    // region GooglePay
    internal fun updateGooglePayInProgress(isInProgress: Boolean) {
        // While a payment is in progress, the form is replaced by the spinner and the amount field
        // and both pay buttons are disabled; passing false reverses each of these.
        requireView().findViewById<NestedScrollView>(R.id.contentHolder).visibility =
            if (isInProgress) GONE else VISIBLE
        requireView().findViewById<ProgressBar>(R.id.paymentProcessingSpinner).visibility =
            if (isInProgress) VISIBLE else GONE
        requireView().findViewById<AppCompatEditText>(R.id.paymentAmountInput).isEnabled = !isInProgress
        requireView().findViewById<SolmenixButton>(R.id.payButton).isEnabled = !isInProgress
        requireView().findViewById<ImageButton>(R.id.googlePayButton).isEnabled = !isInProgress
    }

    // endregion

    // region Actions
    private fun handleValidationError(validationError: MakePaymentViewModel.ValidationError) {
        // The minimum-amount message is formatted with the current payment amount as its argument.
        val message = when (validationError) {
            MakePaymentViewModel.ValidationError.INVALID_PAYMENT_AMOUNT -> {
                R.string.please_enter_payment_amount.let { getString(it) }
            }
            MakePaymentViewModel.ValidationError.BELOW_MINIMUM_PAYMENT_AMOUNT -> {
                getString(R.string.error_minimum_amount, makePaymentViewModel.paymentAmount.value!!)
            }
        }
        // The dialog has a single OK button; the false argument is passed straight to
        // showSolmenixDialog.
        showSolmenixDialog(getString(R.string.error), message, false, getString(R.string.ok))
    }

    private fun selectCard() {
        // The picker is told whether Google Pay may be offered, and an unknown support state
        // counts as false.
        activity?.let { coordinator.selectPaymentCard(it, makePaymentViewModel.isGooglePaySupported.value ?: false) }
    }

    private fun tappedPay() {
        // A tap does nothing until a payment method is set.
        makePaymentViewModel.paymentMethod.value?.let {
            showPaymentConfirmation()
        }
    }

    private fun showPaymentConfirmation() {
        // validate() returns an error or null. On null, the flow continues only with a host
        // activity and a card on the current option, and the coordinator shows the confirmation.
        // The amount is read again when the confirmation calls back, and that callback passes its
        // completion closure into pay.
        makePaymentViewModel.validate()?.let {
            handleValidationError(it)
        } ?: activity?.let { hostActivity ->
            makePaymentViewModel.paymentMethod.value?.card?.let { paymentCard ->
                coordinator.confirmPayment(hostActivity, paymentCard, makePaymentViewModel.paymentAmount.value!!) { onPaymentComplete ->
                    pay(paymentCard, makePaymentViewModel.paymentAmount.value!!, onPaymentComplete)
                }
            }
        }
    }

    fun pay(
        paymentCard: PaymentCardInterface,
        amount: Double,
        onFinished: () -> Unit
    ) {
        // Stored so that onActivityResult can signal completion once Stripe returns its result.
        this.onFinished = onFinished

        // A failure before confirmation produces no activity result, so the handler reports the
        // error and calls onFinished itself. It prefers the error carried by a
        // SolmenixErrorException and otherwise uses a generic transaction failure.
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            (throwable as? SolmenixErrorException)?.error?.let { paymentError ->
                paymentDone(paymentError)
            } ?: paymentDone(PaymentError(getString(R.string.payment_transaction_failed)))
            onFinished()
        }

        CoroutineScope(Dispatchers.Main).launch(errorHandler) {
            // The created intent's client secret is confirmed with Stripe, and the view model
            // decides whether this card should be saved.
            makePaymentViewModel.createPayment(paymentCard, amount).let { paymentIntent ->
                finalisePayment(paymentIntent.clientSecret, makePaymentViewModel.shouldSaveCard(paymentCard))
            }
        }
    }

    private fun payViaGooglePay() {
        // Validation runs before the screen locks, so an invalid amount shows a dialog without
        // ever showing the spinner.
        val validationError = makePaymentViewModel.validate()
        if (validationError != null) {
            handleValidationError(validationError)
        } else {
            activity?.let {
                // The screen stays locked until the result path, the cancel path or the error
                // handler clears the in-progress state.
                updateGooglePayInProgress(true)
                val intent = PaymentActivity.googlePayPaymentIntent(makePaymentViewModel.paymentAmount.value!!, it)
                // This must match the request code checked in onActivityResult.
                startActivityForResult(intent, PaymentActivity.REQUEST_CODE)
            }
        }
    }

    private fun finalisePayment(clientSecret: String, shouldSaveCard: Boolean) {
        // Passing the fragment makes the confirmation result arrive in this fragment's
        // onActivityResult. The save decision is sent under the "save_payment_method" key.
        stripe.confirmPayment(
            this, ConfirmPaymentIntentParams.create(
                clientSecret,
                null,
                mapOf("save_payment_method" to shouldSaveCard)
            )
        )
    }

    internal fun paymentDone(error: SolmenixError? = null) {
        // Nothing is reported without a host activity. Network and accounts errors are logged as
        // system errors, and other errors as payment failures. The failure screen receives the
        // error only when it is a PaymentError, and null otherwise.
        activity?.let { hostActivity ->
            if (error != null) {
                when (error) {
                    is NetworkError, is AccountsError -> trackPaymentError(error)
                    else -> trackPaymentFailure(error as? PaymentError)
                }

                coordinator.showPaymentFailure(hostActivity, error as? PaymentError)
            } else {
                // On success, the event is logged, the view model is told the payment completed
                // and the receipt is shown, in that order.
                trackPaymentSuccess()
                makePaymentViewModel.paymentCompleted()
                coordinator.showPaymentReceipt(hostActivity)
            }
        }
    }

    private fun trackPaymentFailure(error: PaymentError?) {
        // A top-up with a meter point logs the top-up variant of each event, and an ordinary
        // payment logs the plain variant.
        analyticsMeterPoints()?.let { analyticsMeterPoints ->
            analytics.trackEvent(AnalyticsEvent.Payment.TopUpFailure(analyticsMeterPoints), error)
        } ?: run {
            analytics.trackEvent(AnalyticsEvent.Payment.PaymentFailure(), error)
        }
    }

    private fun trackPaymentError(error: SolmenixError) {
        analyticsMeterPoints()?.let { analyticsMeterPoints ->
            analytics.trackEvent(AnalyticsEvent.Payment.TopUpSystemError(analyticsMeterPoints), error)
        } ?: run {
            analytics.trackEvent(AnalyticsEvent.Payment.PaymentSystemError(), error)
        }
    }

    private fun trackPaymentSuccess() {
        analyticsMeterPoints()?.let { analyticsMeterPoints ->
            analytics.trackEvent(AnalyticsEvent.Payment.TopUpSuccess(analyticsMeterPoints))
        } ?: run {
            analytics.trackEvent(AnalyticsEvent.Payment.PaymentSuccess())
        }
    }

    private fun analyticsMeterPoints(): List<AnalyticsEvent.Payment.AnalyticsMeterPoint>? {
        // Returns a one-element list for a top-up product that has a meter point, and null
        // otherwise; the three tracking methods branch on that null.
        return makePaymentViewModel.topUpMeterProduct?.meterPoint?.let {
            listOf(
                AnalyticsEvent.Payment.AnalyticsMeterPoint(it)
            )
        }
    }

    /**
     * The decline code is matched first and the general error code second, and the first matching
     * type's resource wins. For example, an unmatched decline code with a matching code uses the
     * code's message; if nothing matches, the generic unsuccessful message is used.
     */
    private fun errorMessage(exception: CardException): String =

        (PaymentError.Type.values().firstOrNull { it.value == exception.declineCode }
            ?: PaymentError.Type.values().firstOrNull { it.value == exception.code })
            ?.resId?.let { getString(it) } ?: getString(R.string.payment_unsuccessful_message)


    // endregion

    companion object {
        // Each string constant except Tag below is an argument bundle key shared by newInstance,
        // updateArguments and update().
        const val Tag = "MakePaymentFragment"
        const val TOP_UP_PRODUCT = "TopUpMeterProduct"
        const val SAVED_CARD = "SavedCard"
        const val NEW_CARD = "NewCard"
        const val GOOGLE_PAY = "GooglePay"
        const val AMOUNT = "Amount"
        // A double, so that dividing pence by it in onViewCreated keeps fractions; for example 199
        // gives 1.99.
        const val PENCE_IN_POUND = 100.0
        const val RESET = "Reset"
        // Half a penny; a difference smaller than this counts as the same amount in
        // handlePaymentAmountChanged.
        const val VALUE_DELTA = 0.005

        // The amount is given in pence, and null leaves the key out. The top-up product is stored
        // even when null, so update() reads null and shows the ordinary payment layout.
        fun newInstance(
            savedCard: SavedPaymentMethod? = null,
            newCard: NewPaymentCard? = null,
            googlePay: Boolean = false,
            amount: Int? = null,
            topUpMeterProduct: TopUpMeterProduct? = null,
        ): MakePaymentFragment {

            return MakePaymentFragment().apply {
                arguments = updateArguments(
                    Bundle(),
                    savedCard, newCard, googlePay
                )
                arguments?.apply {
                    putParcelable(TOP_UP_PRODUCT, topUpMeterProduct)
                    amount?.let {
                        putInt(AMOUNT, it)
                    }
                }
            }
        }

        // Writes into the given fragment's existing arguments; with a null fragment or null
        // arguments, nothing is written and null is returned.
        fun updateArguments(
            fragment: MakePaymentFragment?,
            savedCard: SavedPaymentMethod? = null,
            newCard: NewPaymentCard? = null,
            googlePay: Boolean = false
        ) =
            updateArguments(fragment?.arguments, savedCard, newCard, googlePay)

        fun updateArguments(
            arguments: Bundle?,
            savedCard: SavedPaymentMethod? = null,
            newCard: NewPaymentCard? = null,
            googlePay: Boolean = false

        ): Bundle? {
            // All three keys are overwritten every time, so values left at their defaults clear
            // any earlier card selection and turn Google Pay off; the same bundle is returned.
            return arguments?.apply {
                putParcelable(SAVED_CARD, savedCard)
                putParcelable(NEW_CARD, newCard)
                putBoolean(GOOGLE_PAY, googlePay)
            }
        }
    }
}
