/*
 * Runs a Google Pay payment for an amount given in the launch intent and reports the outcome as
 * this activity's result. On first creation it asks the repository for a request built from the
 * amount with two decimals. It loads that request through a production PaymentsClient and hands
 * the task to AutoResolveHelper under a private request code. onActivityResult sends that code to
 * googlePayResult, which maps OK, cancel or error to a result and always finishes. When the
 * activity is restored, it does not launch again; the pending result still comes back through
 * onActivityResult.
 */
package com.solmenix.cxr.payments.makeapayment

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants

import java.util.Locale

import org.json.JSONException
import org.koin.android.ext.android.inject

import timber.log.Timber

class PaymentActivity : FragmentActivity() {

  companion object {
    private const val GPAY_DATA_PAYMENT_REQUEST_CODE = 3463

    const val REQUEST_CODE = 100
    private const val EXTRA_PAYMENT_VALUE = "paymentAmount"

    fun googlePayPaymentIntent(
      value: Double,
      activity: FragmentActivity,
    ): Intent {
      return Intent(activity, PaymentActivity::class.java).apply {
        putExtra(EXTRA_PAYMENT_VALUE, value)
      }
    }

    /**
     * Key of the Status put into a RESULT_CANCELED intent when Google Pay reports an error. The
     * Status may be null.
     */
    const val EXTRA_ERROR = "error"
  }

  private var paymentAmount: Double = 0.0

  /** A client for interacting with the Google Pay API. */
  private lateinit var paymentsClient: PaymentsClient
  private val analytics by inject<AppAnalytics>()
  private val googlePayRepository by inject<GooglePayRepository>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The intent must carry extras, as googlePayPaymentIntent sets them, or this throws. A missing
    // amount key reads as 0.0.
    paymentAmount = intent.extras!!.getDouble(EXTRA_PAYMENT_VALUE)
    paymentsClient =
      Wallet.getPaymentsClient(
        this,
        Wallet.WalletOptions.Builder()
          .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
          .build()
      )

    if (savedInstanceState == null) {
      // Only runs on first creation, so a restore does not open a second Google Pay sheet.
      createPaymentForGooglePay()?.let(::requestGooglePayPayment)
    }
  }

  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // value passed in AutoResolveHelper
      GPAY_DATA_PAYMENT_REQUEST_CODE -> googlePayResult(resultCode, data)
      else -> {
        // Other request codes are passed through: the same result code and data become this
        // activity's result.
        super.onActivityResult(requestCode, resultCode, data)
        setResult(resultCode, data)
        finishActivity(requestCode)
      }
    }
  }

  /** Launches the Google Pay sheet; the result arrives in onActivityResult. */
  private fun requestGooglePayPayment(paymentData: Task<PaymentData>) {
    AutoResolveHelper.resolveTask(paymentData, this, GPAY_DATA_PAYMENT_REQUEST_CODE)
  }

  private fun googlePayResult(resultCode: Int, data: Intent?) {
    @Suppress("DEPRECATION")
    when (resultCode) {
      Activity.RESULT_OK -> {
        analytics.trackEvent(AnalyticsEvent.Payment.SubmitPayment(paymentAmount, "Google pay"))

        // If Google Pay returns OK without data, no result is set, so the caller sees the default
        // RESULT_CANCELED.
        data?.let { setResult(Activity.RESULT_OK, it) }
      }
      Activity.RESULT_CANCELED -> {
        setResult(Activity.RESULT_CANCELED)
      }
      AutoResolveHelper.RESULT_ERROR -> {
        // The status may be null. Then nothing is logged and the error extra holds null.
        val status = AutoResolveHelper.getStatusFromIntent(data)
        status?.run { Timber.e(statusMessage) }
        val intent = Intent().putExtra(EXTRA_ERROR, status)
        setResult(RESULT_CANCELED, intent)
      }
    }
    // Reached for every result code, including ones not matched above, which leave the result
    // unset.
    finish()
  }

  @Throws(JSONException::class)
  private fun createPaymentForGooglePay(): Task<PaymentData>? {
    val paymentDataRequestJson = googlePayRepository.createPaymentDataRequest(paymentValueAsString())
    return paymentsClient.loadPaymentData(paymentDataRequestJson)
  }

  /**
   * Locale.ROOT keeps a dot separator on every device: 12.5 gives "12.50", never "12,50".
   */
  private fun paymentValueAsString() = "%.2f".format(Locale.ROOT, paymentAmount)
}
