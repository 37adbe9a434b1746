/*
 * Backs a bill summary screen: it fetches the active account once at construction, looks up a bill
 * by display number, and downloads that bill's PDF in a coroutine. Results go out through
 * LiveData. isBillReadyToView is true only after both loadedAccount and billData have been posted,
 * and failures post a BillSummaryErrorType to errorData. The PDF path turns two callback-based
 * repository calls into suspend functions: it first resolves the PDF location from the bill's url,
 * then downloads that location. downloadPdf does nothing until loadBill has posted a bill.
 */
package com.solmenix.cxr.bills.summary

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.common.BalanceFormatter
import com.solmenix.cxr.data.repositories.bills.BillsRepository
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.network.model.AccountPaymentMethod
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.network.model.GenericError
import com.solmenix.cxr.network.model.isCeased
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.utils.DownloadHelper
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.SingleLiveEvent
import com.solmenix.cxr.utils.asCalendar

import java.io.File
import java.util.Calendar
import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class BillSummaryViewModel(
    accountsInteractor: AccountsInteractor,
    private val billsRepository: BillsRepository,
    private val helpRepository: HelpRepository,
    private val analytics: AppAnalytics
) : ViewModel() {

    /**
     * Stays null until the init callback succeeds, so the helpers reading it fall back:
     * isDirectDebit is false, getAddress is empty, and the payment button is shown.
     */
    private var detailedAccount: DetailedAccount? = null
    var billData = MutableLiveData<Bill>()
    var downloadedBill = SingleLiveEvent<File>()
    var loadedAccount = MutableLiveData(false)
    var errorData = MutableLiveData<BillSummaryErrorType>()

    private val billsHelpId = 1002

    init {
        // On failure, loadedAccount stays false and isBillReadyToView never turns true, so an
        // error is posted instead.
        accountsInteractor.activeAccount(true, {
            detailedAccount = it
            loadedAccount.postValue(true)
        }, { errorData.postValue(BillSummaryErrorType.LOAD_BILL_FAILED) })
    }

    fun isDirectDebit() = detailedAccount?.paymentMethod == AccountPaymentMethod.DIRECT_DEBIT

    /**
     * The button is hidden for direct-debit accounts and for accounts whose status isCeased
     * reports true. Before the account loads, both checks are false, so the button shows.
     */
    fun shouldShowMakePaymentButton() = !(isDirectDebit() || detailedAccount?.status?.isCeased() == true)

    fun loadBill(displayNumber: String) {
        billsRepository.getBills(false, {
            // Only the first bill with a matching displayNumber is used. An empty list or no match
            // goes to the not-found branch.
            val bill = it.firstOrNull { bill -> bill.displayNumber == displayNumber }
            if (bill != null) {
                analytics.trackEvent(
                    AnalyticsEvent.BillSummary.FetchBillSuccess(bill.displayNumber)
                )
                billData.postValue(bill)
            } else {
                handleBillNotFound(displayNumber)
            }
        }, {
            // A repository failure logs the repository's own error and posts LOAD_BILL_FAILED,
            // which is distinct from BILL_NOT_FOUND, posted when the list loads without the bill.
            analytics.trackEvent(
                AnalyticsEvent.BillSummary.FetchBillFailed(displayNumber),
                it
            )
            errorData.postValue(BillSummaryErrorType.LOAD_BILL_FAILED)
        })
    }

    /**
     * Elvis binds tighter than &&, so this reads as (loadedAccount or false) and billData set.
     * Posted values count only once LiveData has applied them.
     */
    fun isBillReadyToView(): Boolean = loadedAccount.value ?: false && billData.value != null

    fun getAddress() = detailedAccount?.accountAddress ?: ""

    fun formatBillAmount(amount: Double, context: Context) =
        BalanceFormatter.formatAndStyleCurrency(amount, context)

    /**
     * Returns the pair only when both ends are present: (from, null) gives null, while (from, to)
     * gives from to to. The elvis returns below only narrow the types to non-null.
     */
    fun getValidBillPeriod(from: Date?, to: Date?): Pair<Date, Date>? {
        val dates = listOf(from, to)
        // Any null
        if (dates.count { date -> date == null } > 0) return null
        return (from ?: return null) to (to ?: return null)
    }

    fun getBilledPeriodString(from: Date, to: Date): String {
        // Only show the year if the two dates fall in different years
        val fromYear = from.asCalendar()[Calendar.YEAR]
        val toYear = to.asCalendar()[Calendar.YEAR]
        val format = when {
            fromYear == toYear -> SolmenixDateFormatter.FormatType.DayLongMonth
            else -> SolmenixDateFormatter.FormatType.DayLongMonthYear
        }

        // Both dates use the one chosen format and are joined with " - " into a single range
        // string.
        return listOf(from, to).joinToString(" - ") { date ->
            SolmenixDateFormatter.format(
                date,
                format
            )
        }
    }

    fun getIssueDateString(bill: Bill): String =
        SolmenixDateFormatter.format(
            bill.date,
            SolmenixDateFormatter.FormatType.DayLongMonthYear
        )

    /**
     * The scope defaults to GlobalScope, so the job is not tied to this ViewModel unless the
     * caller passes a scope.
     */
    fun downloadPdf(scope: CoroutineScope = GlobalScope) = scope.launch(
        CoroutineExceptionHandler { _, throwable ->
            if (throwable is BillSummaryException) {
                errorData.postValue(throwable.type)
            }
            analytics.trackEvent(
                AnalyticsEvent.BillSummary.FetchBillPDFFailed(billData.value?.displayNumber),
                GenericError(throwable.message ?: "PDF download failed")
            )
        }
    ) {
        // Without a loaded bill the coroutine ends at once, with no error and no analytics event.
        val bill = billData.value ?: return@launch
        val file = getBillPDF(bill)
        analytics.trackEvent(
            AnalyticsEvent.BillSummary.FetchBillPDFSuccess(billData.value?.displayNumber)
        )
        downloadedBill.postValue(file)
    }

    fun getHelpContent(context: Context) = helpRepository.getHelpContent(billsHelpId, context)

    private fun handleBillNotFound(displayNumber: String) {
        val message = "Bill not found"
        analytics.trackEvent(
            AnalyticsEvent.BillSummary.FetchBillFailed(displayNumber),
            GenericError(message, "bill_not_found")
        )
        errorData.postValue(BillSummaryErrorType.BILL_NOT_FOUND)
    }

    /**
     * Fetches the PDF location of a bill.
     * Throws [BillSummaryException] on failure, so call this from a coroutine with a [CoroutineExceptionHandler]
     */
    private suspend fun getBillPDFUrl(billUrl: String): String? {
        // Each repository callback resumes the continuation once, and the coroutine stays
        // suspended until one of them runs.
        return suspendCoroutine { continuation ->
            billsRepository.getBillPdfLocation(billUrl, {
                continuation.resume(it)
            }) {
                continuation.resumeWithException(
                    BillSummaryException(
                        BillSummaryErrorType.DOWNLOAD_BILL_FAILED
                    )
                )
            }
        }
    }

    /**
     * Call this method to fetch a bill PDF.
     * Throws [BillSummaryException] on failure, so call this from a coroutine with a [CoroutineExceptionHandler]
     */
    private suspend fun getBillPDF(pdfUrl: String): File {
        return suspendCoroutine { continuation ->
            billsRepository.downloadBill(pdfUrl, object : DownloadHelper.DownloadPdfListener {
                override fun success(file: File) {
                    continuation.resume(file)
                }

                override fun failed(error: Throwable) {
                    continuation.resumeWithException(
                        BillSummaryException(
                            BillSummaryErrorType.DOWNLOAD_BILL_FAILED
                        )
                    )
                }
            })
        }
    }

    /**
     * Call this method to fetch a bill PDF.
     * Throws [BillSummaryException] on failure, so call this from a coroutine with a [CoroutineExceptionHandler]
     */
    private suspend fun getBillPDF(bill: Bill): File {
        return coroutineScope {
            // A missing bill url and a null PDF location both end in BILL_PDF_NOT_FOUND. A
            // repository failure in either call surfaces as DOWNLOAD_BILL_FAILED.
            bill.url?.let {
                getBillPDFUrl(it)
            }?.let {
                getBillPDF(it)
            } ?: throw BillSummaryException(BillSummaryErrorType.BILL_PDF_NOT_FOUND)
        }
    }

    /**
     * It is built with no message, so the downloadPdf handler logs its fallback text "PDF download
     * failed" for it.
     */
    class BillSummaryException(val type: BillSummaryErrorType) : Throwable()

    enum class BillSummaryErrorType {
        BILL_NOT_FOUND,
        LOAD_BILL_FAILED,
        DOWNLOAD_BILL_FAILED,
        BILL_PDF_NOT_FOUND
    }
}
