/*
 * Loads the customer's meters for reading entry, checks that they are complete, builds the
 * confirmation text for a reading and sends readings, reporting every step through LiveData
 * fields. Construction starts watching the repository's active account; each new account triggers
 * a cache-bypassing reload of agreement meter points, which are date-filtered, flattened into one
 * DetailedMeter per meter and sorted by fuel type into detailMeters. The account's status also
 * drives submissionAvailability. Submission stores the reading in meterSubmission and then posts
 * the result or error. Callers pair pause with resume, because the account observer is registered
 * with observeForever.
 */
package com.solmenix.cxr.meterread

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.SpannedString
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.R
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.data.repositories.meters.MetersRepository
import com.solmenix.cxr.meterread.MeterReadSubmissionAvailability.ACCOUNT_CLOSED
import com.solmenix.cxr.meterread.MeterReadSubmissionAvailability.ACCOUNT_CLOSING
import com.solmenix.cxr.meterread.MeterReadSubmissionAvailability.ALLOWED
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.network.model.AgreementMeterPointsResponse
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.Meter
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.MeterRegister
import com.solmenix.cxr.utils.SolmenixDateFormatter
import com.solmenix.cxr.utils.SolmenixDateFormatter.TodayStyle.LowerCase
import com.solmenix.cxr.utils.getReadingStyledText
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MeterReadViewModel(
    private val customerRepository: CustomerRepository,
    private val metersRepository: MetersRepository,
    private val helpRepository: HelpRepository,
    private val dateFormatter : SolmenixDateFormatter = SolmenixDateFormatter
) : ViewModel() {
    // Currently active account
    var account: Account? = null

    // Most recently submitted meter read details
    var meterSubmission: MeterReadSubmission? = null

    // Indicates if the meter agreements are being loaded
    val isLoading = MutableLiveData<Boolean>(false)

    // Indicates if the meter agreements are being refreshed
    val isRefreshing = MutableLiveData<Boolean>(false)

    // Indicates if there is an error loading the meter agreements
    val agreementReadError = MutableLiveData<SolmenixError>()

    // Indicates the meter agreements were loaded successfully
    val agreementReadSuccess = MutableLiveData<Boolean>(false)

    // Indicates if there are no meters found
    val noMetersAvailable = MutableLiveData<Boolean>(false)

    // Indicates if a meter reading is being submitted
    val meterReadingSubmitting = MutableLiveData<Boolean>(false)

    // Is meter reading submitted successfully
    val meterReadingSubmitted = MutableLiveData<MeterReadSubmission>()

    // Error from submitting a meter reading
    val meterReadingSubmitError = MutableLiveData<SolmenixError>()

    /**
     * Read once at construction; a missing stored ID throws IllegalStateException, so the view
     * model cannot be created without one.
     */
    var customerId: String = customerRepository.customerId ?: error("No CustomerId is currently stored")

    /**
     * Starts as ALLOWED and is replaced on each non-null account emission according to that
     * account's status.
     */
    val submissionAvailability = MutableLiveData(ALLOWED)


    // List of meters along with their details according to the agreement and meter endpoints.
    var detailMeters: List<DetailedMeter> = emptyList()

    /**
     * observeForever ignores lifecycle, so each call must be matched by pause, or this view model
     * keeps receiving account updates.
     */
    fun resume() {
        customerRepository.accountLiveData.observeForever(activeAccountObserver)
    }

    fun pause() {
        customerRepository.accountLiveData.removeObserver(activeAccountObserver)
    }

    // Observer for the currently active account
    private val activeAccountObserver = Observer<Account> {
        // Reloads only when a different non-null account arrives, so repeated emissions of the
        // same account do not refetch; the reload bypasses the cache.
        if (account != it && it != null) {
            account = it
            updateMeterAgreements(true)
        }

        // Availability is re-posted on every non-null emission, even when the account is
        // unchanged.
        if (it != null) {
            submissionAvailability.postValue(
                when (it.status) {
                    AccountStatus.CLOSING -> ACCOUNT_CLOSING
                    AccountStatus.CLOSED -> ACCOUNT_CLOSED
                    else -> ALLOWED
                }
            )
        }
    }

    /**
     * Must stay below the activeAccountObserver declaration: properties and init blocks run in
     * source order, so an earlier resume would register an uninitialised observer.
     */
    init {
        resume()
    }

    fun updateMeterAgreements(ignoreCache: Boolean) {
        // Chooses the flag by whether meters are already shown: an existing list gives a
        // pull-to-refresh state, and an empty one gives a full loading state. Both flags are
        // cleared on either outcome.
        if (detailMeters.isNotEmpty()) {
            isRefreshing.postValue(true)
        } else {
            isLoading.postValue(true)
        }

        metersRepository.getAgreementMeterPoints(
            useCache = !ignoreCache,
            includeExpired = false,
            success = {

                detailMeters = createDetailedMeters(it)
                isLoading.postValue(false)
                isRefreshing.postValue(false)
                val meterValid = areMetersValid()
                if (meterValid) {
                    // agreementReadSuccess is only ever set to true here and is never reset within
                    // this class.
                    noMetersAvailable.postValue(false)
                    agreementReadSuccess.postValue(true)
                } else {
                    // Also set when meters exist but lack IDs or registers, because areMetersValid
                    // fails in both cases.
                    noMetersAvailable.postValue(true)
                }
            },
            failure = {
                isLoading.postValue(false)
                isRefreshing.postValue(false)
                agreementReadError.postValue(it)
            }
        )
    }

    fun submitMeterReading(
        detailedMeter: DetailedMeter,
        meterReadSubmission: MeterReadSubmission
    ) {
        // Stored before the request so the pending reading stays available whether the call
        // succeeds or fails.
        meterSubmission = meterReadSubmission
        meterReadingSubmitting.postValue(true)

        // Without a meterPointIndustryId, no request is sent, no result is posted and the loading
        // state ends.
        detailedMeter.meterPointIndustryId?.let {
            metersRepository.postMeterReads(
                meterPointId = it,
                readingSubmissionRequest = meterReadSubmission.request,
                success = {
                    meterReadingSubmitting.postValue(false)
                    meterReadingSubmitted.postValue(meterReadSubmission)
                },
                failure = {
                    meterReadingSubmitting.postValue(false)
                    meterReadingSubmitError.postValue(it)
                }
            )
        } ?: meterReadingSubmitting.postValue(false)
    }

    fun getHelpContent(context: Context): HelpContent? {
        return helpRepository.getHelpContent(meterReadingsHelpId, context)
    }

    fun getMeterReadingConfirmationText(
        detailedMeter: DetailedMeter,
        registerReadings: FloatArray,
        readingDate: Date
    ): SpannedString {
        val app = SolmenixApplication.instance
        val ssb = SpannableStringBuilder()
        // An empty string when the meter has no fuel type, so the sentence still formats.
        val fuelType = detailedMeter.fuelType?.nameResId?.let { app.getString(it) } ?: ""
        // The plural form is chosen by the number of readings, one per register.
        ssb.append(
            app.resources.getQuantityString(
                R.plurals.you_are_submitting_readings,
                registerReadings.size,
                fuelType.toLowerCase(Locale.getDefault())
            )
        )
        var index = 0

        // Readings are matched to registers by position, so the order of registerReadings must
        // follow the register order, in which Night comes first.
        for (reading in registerReadings) {
            val readingRegister = detailedMeter.registers?.get(index++)
            val rateNameText = RateName.getRateDisplayName(readingRegister?.rateName)
            if (rateNameText.isNotEmpty()) {
                ssb.append("\n$rateNameText:\n")
            }
            // The fraction is truncated and the result is left-padded to the register's digit
            // count. For example, 123.7 with 5 digits becomes "00123". Without a register, a
            // default length is used.
            ssb.append(
                reading
                    .toLong()
                    .toString()
                    .padStart(readingRegister?.digits ?: MeterRegister.DefaultMaxReadingValueLength, '0')
                    .getReadingStyledText(
                        font = R.font.open_sans_semi_bold,
                        relativeSize = relativeSpanSize,
                        characterSpacing = characterSpacing
                    )
            )
            ssb.append("\n")

        }
        // When there are several readings, a blank line separates the list from the date sentence.
        if (registerReadings.size > 1) {
            ssb.append("\n")
        }
        ssb.append(
            app.getString(
                R.string.which_was_taken,
                dateFormatter.format(
                    date = readingDate,
                    todayStyle = LowerCase,
                    context = app
                )
            )
        )
        return SpannedString(ssb)
    }

    // Converts the response objects to DetailedMeters to be displayed correctly
    private fun createDetailedMeters(agreementMeterPointsResponse: AgreementMeterPointsResponse) =
        agreementMeterPointsResponse
            .results
            .filter {
                // Keeps points with no start date or a start date earlier than five days from now.
                // A point starting in four days is kept; one starting in six is dropped. Points
                // with null meters contribute nothing, and the final sort uses FuelType's enum
                // order.
                it.fromDate == null ||
                        it.fromDate.before(getFurthestPossibleStartDate(Date()))
            }.flatMap { meterPoint ->
                meterPoint.meters?.map { meter ->
                    createDetailMeter(meterPoint, meter)
                } ?: listOf()
            }
            .sortedBy { it.fuelType }


    /**
     * FuelType.valueOf throws IllegalArgumentException when the response holds a name that the
     * enum lacks, which fails the whole conversion.
     */
    private fun createDetailMeter(meterPoint: MeterPoint, meter: Meter) =
        DetailedMeter(
            meterPointIndustryId = meterPoint.meterPointIndustryId,
            fuelType = FuelType.valueOf(meterPoint.fuelType),
            agreementId = meterPoint.agreementId,
            fromDate = meterPoint.fromDate,
            toDate = meterPoint.toDate,
            operationType = meterPoint.operationType,
            gridSupplyPointGroup = meterPoint.gridSupplyPointGroup,
            industryId = meter.industryId,
            // Ordering the registers so Night is always index 0
            registers = meter.registers?.sortedWith(Comparator { a, b ->
                when {
                    // sortedWith is stable, so Night moves to the front while the other registers
                    // keep their response order.
                    a.rateName == "Night" -> -1
                    b.rateName == "Night" -> 1
                    else -> 0
                }
            })
        )

    /**
     * Returns if api data for meters has the necessary parts for meter reading to work
     */
    fun areMetersValid(): Boolean {
        // An empty list counts as invalid, so the UI reports no meters rather than success.
        if (detailMeters.isEmpty()) {
            return false
        }
        // each detailMeter has a non-null and non-empty meterPointIndustryId and industryId
        return detailMeters.all { !it.meterPointIndustryId.isNullOrEmpty() && !it.industryId.isNullOrEmpty() } &&
                // each detailMeter has a non-null and non-empty set of registers
                detailMeters.all { it.registers != null && it.registers.isNotEmpty() }
    }

    /**
     * Calendar carries the added days across month and year ends.
     */
    private fun getFurthestPossibleStartDate(today: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = today
        calendar.add(Calendar.DAY_OF_MONTH, maxDaysBeforeAgreementStart)
        return calendar.time
    }

    companion object {
        /**
         * The ID passed to helpRepository for the meter-readings help content.
         */
        private const val meterReadingsHelpId = 1001
        /**
         * The number of days ahead of today within which an agreement's start date still allows
         * its meters to be listed.
         */
        private const val maxDaysBeforeAgreementStart = 5

        // Span sizes
        private const val relativeSpanSize = 1.4F
        /**
         * Extra letter spacing applied to the reading digits, which are also scaled by
         * relativeSpanSize.
         */
        private const val characterSpacing = 0.2F
    }

    fun isValidSubmission(
        registerReadings: FloatArray,
        detailedMeter: DetailedMeter
    ): Boolean {
        // Every register needs a reading greater than zero to submit.
        // Count the readings greater than zero
        val positiveReadingCount = registerReadings.count {
            // A null register list makes the comparison below always false. For example, readings
            // [12, 0] with 2 registers give 1 ≠ 2, so the submission is invalid, and three
            // positive readings for two registers are also rejected.
            it > 0
        }
        return (positiveReadingCount == detailedMeter.registers?.size)
    }
}
