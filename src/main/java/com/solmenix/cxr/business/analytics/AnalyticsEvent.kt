/*
 * Defines the catalogue of analytics events the app can record, grouped by screen or flow. Each
 * leaf class implements AEvent and overrides its `name` with a fixed string of the form "area:
 * action". Some events also carry constructor data about the action, such as an email, a fuel
 * type, an amount or meter identifiers. The nested sealed classes only group the events: no event
 * class extends them or AnalyticsEvent, so an event value is typed as AEvent, not as
 * AnalyticsEvent. Most constructor data is held in private properties, so it cannot be read from
 * outside the event class itself.
 */
package com.solmenix.cxr.business.analytics

import com.solmenix.cxr.meterread.FuelType
import com.solmenix.cxr.network.model.MeterPoint

/**
 * Has no members and no subclass in this file; it only serves as the outer namespace, so an event
 * is written as, for example, AnalyticsEvent.Login.LoginSuccess().
 */
sealed class AnalyticsEvent {
    /**
     * The annotation only silences the compiler's unused-symbol warnings for this group and its
     * members; it changes nothing at runtime.
     */
    @Suppress("unused")
    sealed class Login {
        /**
         * Events without data are plain classes, not objects or data classes, so each call creates
         * a new instance and two instances are never equal under equals; compare by type instead.
         */
        class LoginAttempt : AEvent {
            /**
             * The name is a getter over a string literal, so every read returns the same text and
             * no instance can carry a different name.
             */
            override val name: String
                get() = "login: attempt"
        }

        class LoginSuccess : AEvent {
            override val name: String
                get() = "login: success"
        }

        class LoginUnauthorised : AEvent {
            override val name: String
                get() = "login: unauthorised"
        }

        class LoginError : AEvent {
            override val name: String
                get() = "login: error"
        }

        class SelectForgotPassword : AEvent {
            override val name: String
                get() = "login: select forgot password"
        }
    }

    sealed class ForgotPassword {
        /**
         * As a data class it includes the private email in its generated equals, hashCode and
         * toString. Two submissions of the same address are therefore equal, and printing the
         * event shows the address.
         */
        data class SubmitEmail(private val email: String) : AEvent {
            override val name: String
                get() = "forgot-password: submit email address"
        }

        data class SubmitEmailSuccess(private val email: String) : AEvent {
            override val name: String
                get() = "forgot-password: submit email success"
        }

        data class SubmitEmailError(private val email: String) : AEvent {
            override val name: String
                get() = "forgot-password: submit email error"
        }

        /**
         * The uuid is only stored; nothing here checks its format or that it is non-empty.
         */
        data class ForgotPasswordLinkSelected(private val uuid: String) : AEvent {
            override val name: String
                get() = "forgot-password: select reset password link"
        }

        class SubmitPassword : AEvent {
            override val name: String
                get() = "forgot-password: submit create password"
        }

        class SubmitPasswordSuccess : AEvent {
            override val name: String
                get() = "forgot-password: submit create password success"
        }

        class SubmitPasswordError : AEvent {
            override val name: String
                get() = "forgot-password: submit create password error"
        }
    }

    @Suppress("unused")
    sealed class Home {

        /**
         * Status events use the "home-status:" prefix rather than "home:", and
         * DashboardItemSelected uses "home-dashboard:". Filtering event names by "home:" alone
         * therefore misses them.
         */
        sealed class Status {
            /**
             * Unlike most payload fields in this file, status is a public val, so code holding the
             * event can read it back.
             */
            data class Update(
                val status: String,
            ) : AEvent {
                override val name: String
                    get() = "home-status: status update"
            }

            /**
             * buttonAction is public and free text; any string is accepted, including an empty
             * one.
             */
            data class ButtonTapped(
                val buttonAction: String,
            ) : AEvent {
                override val name: String
                    get() = "home-status: select action button"
            }
        }

        class HelpSelected : AEvent {
            override val name: String
                get() = "home: select help"
        }

        class MakePaymentSelected : AEvent {
            override val name: String
                get() = "home: select make a payment"
        }

        /**
         * destination is public; as a data class, two selections of the same destination compare
         * equal.
         */
        data class DashboardItemSelected(
            val destination: String,
        ) : AEvent {
            override val name: String
                get() = "home-dashboard: select item"
        }
    }

    @Suppress("unused")
    sealed class MeterRead {

        /**
         * The lowercase names in this group (open, submit, confirm, cancel, success, error) are
         * class names. They are created with constructor calls such as
         * AnalyticsEvent.MeterRead.open(), not referenced as constants.
         */
        class open : AEvent {
            override val name: String
                get() = "meterreading: open"
        }

        /**
         * submit and success both expose the fuel as a public property. This lets the same read
         * flow be told apart per fuel type, while confirm, cancel and error carry no fuel.
         */
        data class submit(val fuel: FuelType) : AEvent {
            override val name: String
                get() = "meterreading: submit read"
        }
        class confirm : AEvent {
            override val name: String
                get() = "meterreading: submit read confirm"
        }
        class cancel : AEvent {
            override val name: String
                get() = "meterreading: submit read cancel"
        }
        data class success(val fuel: FuelType) : AEvent {
            override val name: String
                get() = "meterreading: submit read success"
        }
        class error : AEvent {
            override val name: String
                get() = "meterreading: submit read error"
        }

        /**
         * These two zero-consumption choices carry no data; the reason the user then gives is
         * recorded separately by SubmitReason.
         */
        class ZeroConsumptionReadingCorrect : AEvent {
            override val name: String
                get() = "meterreading: select zero consumption readings correct"
        }

        class ZeroConsumptionDifferentReading : AEvent {
            override val name: String
                get() = "meterreading: select zero consumption submit diferent reading"
        }

        /**
         * reasonText is nullable, so a reason can be recorded without free text. Both fields are
         * private, and because this is not a data class they appear in no generated equals or
         * toString.
         */
        class SubmitReason(
            private val reason: String,
            private val reasonText: String?

        ) : AEvent {
            override val name: String
                get() = "meterreading: zero consumption reason"
        }

        /**
         * Carries the fuel as a private property, unlike success above, where the fuel is public.
         */
        class SuccessOverrideReasonSubmission(
            private val fuel: FuelType
        ) : AEvent {
            override val name: String
                get() = "meterreading: zero consumption override submitted success"
        }

        class ZeroConsumptionOverrideReasonError : AEvent {
            override val name: String
                get() = "meterreading: zero consumption override submitted failure"
        }

        /**
         * This event and LowerThanPreviousDifferentReading keep the "meterreading:" prefix, while
         * the other LowerThanPrevious events use "lowerthanlast:". Filtering names by one prefix
         * therefore does not catch the whole lower-than-previous set.
         */
        class LowerThanPreviousOverrideReasonError : AEvent {
            override val name: String
                get() = "meterreading: lowerthanlast override submitted failure"
        }

        /**
         * Mirrors SubmitReason: a required reason plus optional free text, both private.
         */
        class LowerThanPreviousSubmitRead(
            private val reason: String,
            private val reasonText: String?
        ) : AEvent {
            override val name: String
                get() = "lowerthanlast: submit read"
        }

        class LowerThanPreviousSubmitSuccess(
            private val fuel: FuelType
        ) : AEvent {
            override val name: String
                get() = "lowerthanlast: submit read success"
        }

        /**
         * The explicit empty parentheses declare the same no-argument constructor that omitting
         * them would, so callers still write LowerThanPreviousReadingCorrect().
         */
        class LowerThanPreviousReadingCorrect():
            AEvent {
            override val name: String
                get() = "lowerthanlast: continue"
        }

        class LowerThanPreviousDifferentReading : AEvent {
            override val name: String
                get() = "meterreading: select lowerthanlast submit different reading"
        }

        class LowerThanPreviousViewed(): AEvent {
            override val name: String
                get() = "lowerthanlast: open"
        }
    }

    @Suppress("unused")
    sealed class Registration {
        class RegisterNow: AEvent {
            override val name: String
                get() = "registration: select register now"
        }

        /**
         * The account number and postcode are held privately, exactly as passed; no trimming or
         * format check happens here.
         */
        class AccountDetailsSubmit(
            private val accountNumber: String,
            private val postcode: String
                ): AEvent{
            override val name: String
                get() = "registration: submit account details"
        }

        class AccountDetailsInvalid: AEvent{
            override val name: String
                get() = "registration: submit account details invalid"
        }

        class AccountDetailsError: AEvent{
            override val name: String
                get() = "registration: submit account details error"
        }

        class AccountDetailsSuccess(): AEvent{
            override val name: String
                get() = "registration: submit account details valid"
        }

        /**
         * Unlike the forgot-password email events, this is a plain class. Two instances with the
         * same email are not equal, and toString does not show the address.
         */
        class EmailRegisterSubmit(
            private val email: String): AEvent{
            override val name: String
                get() = "registration: submit email"
        }

        class EmailRegisterFailure(): AEvent{
            override val name: String
                get() = "registration: submit email error"
        }

        class EmailRegisterSuccess(): AEvent{
            override val name: String
                get() = "registration: submit email success"
        }

        /**
         * The uuid is only stored and is private, matching ForgotPasswordLinkSelected but without
         * data-class equality.
         */
        class SelectVerifyEmailLink(
            private val uuid: String
        ): AEvent{
            override val name: String
                get() = "registration: select verify email link"
        }

        class VerifyEmailFailure(): AEvent{
            override val name: String
                get() = "registration: verify email error"
        }

        class VerifyEmailSuccess(): AEvent{
            override val name: String
                get() = "registration: verify email success"
        }

        class CreatePasswordSubmit(): AEvent{
            override val name: String
                get() = "registration: submit create password"
        }

        class CreatePasswordFailure(): AEvent{
            override val name: String
                get() = "registration: submit create password error"
        }

        class CreatePasswordSuccess(): AEvent{
            override val name: String
                get() = "registration: submit create password success"
        }
    }

    sealed class Payment {
        /**
         * Not an event itself: it does not implement AEvent and has no name. It serves as the
         * element type of the meter lists carried by the top-up events. As a data class, its three
         * public strings define equality.
         */
        data class AnalyticsMeterPoint(
            val fuelType: String,
            val meterIndustryId: String,
            val meterPointIndustryId: String
        ){
            /**
             * Builds the summary from a MeterPoint, turning a null fuel type into "" and a null
             * meter list into "". Meters are joined by their industryId, so meters with ids X1 and
             * Y2 give "X1, Y2". An empty list gives "" through joinToString itself.
             */
            constructor(meterPoint: MeterPoint) : this(
                meterPoint.fuelType ?: "",
                meterPoint.meters?.joinToString(", ") { it.industryId } ?: "",
                meterPoint.meterPointIndustryId
            )
        }

        class SelectPayByCard(): AEvent{
            override val name: String
                get() = "payment: select pay by debit/credit card"
        }

        class SelectAddNewCard(): AEvent{
            override val name: String
                get() = "payment: select add new card"
        }

        class SelectCardScreenGooglePay(): AEvent{
            override val name: String
                get() = "payment: select use Google Pay"
        }

        /**
         * lastDigits is kept as a String, so any leading zeros in the digits are preserved.
         */
        class SubmitNewCard(
            private val lastDigits: String
        ): AEvent{
            override val name: String
                get() = "payment: select add card"
        }

        class SelectUseDifferentAddress(): AEvent{
            override val name: String
                get() = "payment: select use different address"
        }

        class SelectPostcodeLookUp(): AEvent{
            override val name: String
                get() = "payment: lookup postcode"
        }

        class LookupPostcodeSuccess(): AEvent{
            override val name: String
                get() = "payment: lookup postcode success"
        }

        class LookupPostcodeFailure(): AEvent{
            override val name: String
                get() = "payment: lookup postcode error"
        }

        class SelectEnterAddressManually(): AEvent{
            override val name: String
                get() = "payment: select enter address manually"
        }

        class SelectAddAddress(): AEvent{
            override val name: String
                get() = "payment: select add address"
        }

        /**
         * The amount is a Double as passed in; no rounding or currency handling happens in this
         * class.
         */
        class SelectPayButton(
            private val amount: Double
        ): AEvent{
            override val name: String
                get() = "payment: select pay button"
        }

        /**
         * Records both the amount and a free-text payment method, whereas SelectPayButton records
         * only the amount.
         */
        class SubmitPayment(
            private val amount: Double,
            private val method: String
        ): AEvent{
            override val name: String
                get() = "payment: submit payment"
        }

        class SelectPayGooglePay(): AEvent{
            override val name: String
                get() = "payment: select google pay"
        }

        class PaymentSuccess(): AEvent{
            override val name: String
                get() = "payment: payment success"
        }

        class PaymentSystemError(): AEvent{
            override val name: String
                get() = "payment: payment error"
        }

        class PaymentFailure(): AEvent{
            override val name: String
                get() = "payment: payment failed"
        }

        /**
         * Pairs the chosen amount with the meter points being topped up. An empty list is accepted
         * and simply recorded as such.
         */
        class TopUpAmountSelected(
            private val amount: Double,
            private val topUpMeters: List<AnalyticsMeterPoint>
        ): AEvent{
            override val name: String
                get() = "payment: select top up amount"
        }

        /**
         * TopUpSuccess, TopUpSystemError and TopUpFailure carry only the meter list, not the
         * amount. An amount is recorded by TopUpAmountSelected, not by these three outcomes.
         */
        class TopUpSuccess(
            private val topUpMeters: List<AnalyticsMeterPoint>
        ): AEvent{
            override val name: String
                get() = "payment: top up success"
        }

        class TopUpSystemError(
            private val topUpMeters: List<AnalyticsMeterPoint>
        ): AEvent{
            override val name: String
                get() = "payment: top up error"
        }

        class TopUpFailure(
            private val topUpMeters: List<AnalyticsMeterPoint>
        ): AEvent{
            override val name: String
                get() = "payment: top up failed"
        }

        /**
         * The review events carry no data; only which of the two classes is used distinguishes the
         * answer.
         */
        class BadReview(): AEvent{
            override val name: String
                get() = "payment: review selected not liking it"
        }

        class GoodReview(): AEvent{
            override val name: String
                get() = "payment: review selected liking it"
        }
    }

    @Suppress("unused")
    sealed class ActivityFeed {

        /**
         * page is any Int; nothing here checks that it is positive. The failure event below
         * records no page.
         */
        class FetchActivitiesSuccess(
            private val page: Int
        ): AEvent{
            override val name: String
                get() = "your activity: fetch activities success"
        }

        class FetchActivitiesFailure(): AEvent{
            override val name: String
                get() = "your activity: fetch activities error"
        }

        class SelectViewBill(): AEvent{
            override val name: String
                get() = "your activity: select view bill"
        }

        class SelectViewPayment(): AEvent{
            override val name: String
                get() = "your activity: select payment summary"
        }

        class SelectViewRefund(): AEvent{
            override val name: String
                get() = "your activity: select refund summary"
        }

        class SelectViewTopUp(): AEvent{
            override val name: String
                get() = "your activity: select top-up summary"
        }

        class SelectWhyEstimated(): AEvent{
            override val name: String
                get() = "your activity: select why have we estimated"
        }

        /**
         * All three values are required strings, passed as given with no validation.
         */
        class OpenFeedTutorial(
            private val tutorialShown: String,
            private val accountType: String,
            private val screenTitle: String
        ): AEvent{
            override val name: String
                get() = "your activity: open tutorial"
        }

        /**
         * currentStep and totalSteps are stored as given. Nothing here checks that currentStep
         * lies between zero and totalSteps, so a close at step 2 of 5 is recorded as those two
         * numbers.
         */
        class CloseFeedTutorial(
            private val tutorialShown: String,
            private val accountType: String,
            private val currentStep: Int,
            private val totalSteps: Int
        ): AEvent{
            override val name: String
                get() = "your activity: close tutorial"
        }

        /**
         * The filter map is nullable, so both a missing map and an empty map are accepted and kept
         * distinct.
         */
        class SelectFilters(
            private val filters: Map<String, Boolean>?
        ): AEvent{
            override val name: String
                get() = "your activity: select filters"
        }
    }

    sealed class MoreMenu {
        /**
         * Menu events carry no data; the menu entry chosen is conveyed only by the class and its
         * name string.
         */
        class MoreMenuOpen(): AEvent{
            override val name: String
                get() = "more menu: more menu open"
        }

        class SelectSettings(): AEvent{
            override val name: String
                get() = "more menu: select legal stuff"
        }

        class SelectAboutDirectDebit(): AEvent{
            override val name: String
                get() = "more menu: select about direct debit"
        }

        class SelectAboutSmartMeters(): AEvent{
            override val name: String
                get() = "more menu: select about smart meters"
        }

        class SelectSpreadTheWord(): AEvent{
            override val name: String
                get() = "more menu: select spread the word"
        }

        class SelectHelp(): AEvent{
            override val name: String
                get() = "more menu: select help"
        }

        class SelectYourProfile(): AEvent{
            override val name: String
                get() = "more menu: select your profile"
        }

        class SelectLogout(): AEvent{
            override val name: String
                get() = "more menu: select logout"
        }
    }

    sealed class YourProfile {
        /**
         * Profile events never include the contact number itself, only that a step happened.
         */
        class OpenContactNumber(): AEvent{
            override val name: String
                get() = "your profile: open contact number"
        }

        class SubmitNewContactNumber(): AEvent{
            override val name: String
                get() = "your profile: submit new contact number"
        }

        class NewContactNumberSuccess(): AEvent{
            override val name: String
                get() = "your profile: new contact number success"
        }

        class NewContactNumberFailed(): AEvent{
            override val name: String
                get() = "your profile: new contact number error"
        }
    }

    sealed class Help {
        /**
         * Both fields are nullable, so an article selection can be recorded without knowing its
         * content or subject name.
         */
        class SelectArticle(
            private val contentName: String?,
            private val subjectName: String?
        ): AEvent{
            override val name: String
                get() = "help: select article"
        }

        class SelectSubject(
            private val subjectName: String?
        ): AEvent{
            override val name: String
                get() = "help: select subject"
        }

        class SubmitReportProblem(
            private val subjectName: String?
        ): AEvent{
            override val name: String
                get() = "help: submit report a problem"
        }

        /**
         * Unlike the other help events, topic is non-null, so a topic must be supplied.
         */
        class TopicSelected(
            private val topic: String
        ): AEvent{
            override val name: String
                get() = "help: topic selected"
        }

        /**
         * The success event carries the subject name, but SubmitReportProblemError below carries
         * nothing, so errors cannot be split by subject.
         */
        class SubmitReportProblemSuccess(
            private val subjectName: String?
        ): AEvent{
            override val name: String
                get() = "help: submit report a problem success"
        }

        class SubmitReportProblemError(): AEvent{
            override val name: String
                get() = "help: submit report a problem error"
        }
    }

    sealed class BillSummary {
        /**
         * displayNumber is nullable and private. As a data class, two fetches of the same bill
         * number compare equal and show the number in toString.
         */
        data class FetchBillSuccess(private val displayNumber: String?) : AEvent {
            override val name: String
                get() = "bill summary: fetch bill success"
        }

        data class FetchBillFailed(private val displayNumber: String?) : AEvent {
            override val name: String
                get() = "bill summary: fetch bill error"
        }

        class SelectMakeAPayment() : AEvent {
            override val name: String
                get() = "bill summary: select make payment"
        }

        /**
         * Shares "select view bill" with ActivityFeed.SelectViewBill; only the "bill summary:"
         * prefix tells the two events apart.
         */
        class SelectViewBillPDF() : AEvent {
            override val name: String
                get() = "bill summary: select view bill"
        }

        /**
         * The PDF fetch events mirror the bill fetch events, carrying the same nullable display
         * number.
         */
        data class FetchBillPDFSuccess(private val displayNumber: String?) : AEvent {
            override val name: String
                get() = "bill summary: fetch bill pdf success"
        }

        data class FetchBillPDFFailed(private val displayNumber: String?) : AEvent {
            override val name: String
                get() = "bill summary: fetch bill pdf error"
        }
    }
}
