/*
 * Routes the logged-in part of the app. At launch it chooses between the login flow and the main
 * tabbed screen, turns deep links into screen changes, and pushes, shows or launches the screens
 * and external intents reached from the main area. Screens go through the activity's fragment
 * manager, and deep links and tab switches first pop the back stack to the main fragment's entry.
 * The isStarted flag connects start, loggedIn and logoutUser to deep-link handling, so actions
 * that need a logged-in user suspend until it turns true. When several accounts of a type exist,
 * an action is parked in pendingAction, the account picker is shown, and onAccountSelected runs
 * the action once.
 */
package com.solmenix.cxr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.solmenix.cxr.accounts.AccountSelectionFragment
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.activityfeed.ActivityFeedFragment
import com.solmenix.cxr.activityfeed.WhyEstimatedFragment
import com.solmenix.cxr.activityfeed.onboarding.ActivityFeedOnboardingFragment
import com.solmenix.cxr.bills.history.BillsFragment
import com.solmenix.cxr.bills.summary.BillSummaryFragment
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.client.BrazeClient
import com.solmenix.cxr.business.client.BrazeEmailLinkTracking
import com.solmenix.cxr.business.client.ExternalClients
import com.solmenix.cxr.business.model.BillSummaryDeepLink
import com.solmenix.cxr.business.model.DeepLink
import com.solmenix.cxr.business.model.DeepLinkType
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.business.model.EnterMeterReadingDeepLink
import com.solmenix.cxr.business.model.ForgotPasswordDeepLink
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.business.model.VerifyChangeEmailDeepLink
import com.solmenix.cxr.business.model.VerifyEmailDeepLink
import com.solmenix.cxr.business.model.VerifyRegisterEmailDeepLink
import com.solmenix.cxr.common.WebViewFragment
import com.solmenix.cxr.data.repositories.activityfeed.OnboardingType
import com.solmenix.cxr.data.repositories.activityfeed.PaymentActivityPayload
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.help.HelpFragment
import com.solmenix.cxr.help.content.HelpContentFragment
import com.solmenix.cxr.help.subject.HelpSubjectFragment
import com.solmenix.cxr.home.HomeFragment
import com.solmenix.cxr.login.CallUsFragment
import com.solmenix.cxr.login.CallUsType
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.login.email.verifying.EmailVerificationReason
import com.solmenix.cxr.login.email.verifying.VerifyingEmailFailedFragment
import com.solmenix.cxr.login.email.verifying.VerifyingEmailFragment
import com.solmenix.cxr.login.landing.LandingFragment
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.TabBarItemType
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousFragment
import com.solmenix.cxr.meterread.lowerthanprevious.LowerThanPreviousSuccessFragment
import com.solmenix.cxr.meterread.zeroconsumption.OverrideListener
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionFragment
import com.solmenix.cxr.meterread.zeroconsumption.ZeroConsumptionSuccessFragment
import com.solmenix.cxr.moremenu.MoreMenuFragment
import com.solmenix.cxr.moremenu.MoreMenuItem
import com.solmenix.cxr.network.model.AccountPaymentMethod
import com.solmenix.cxr.network.model.Bill
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.HelpContent
import com.solmenix.cxr.network.model.HelpSubject
import com.solmenix.cxr.network.model.MeterPoint
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.isCeased
import com.solmenix.cxr.payments.PaymentSummaryFragment
import com.solmenix.cxr.payments.PaymentsCoordinator
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.spayg.amount.SpaygTopUpAmountFragment
import com.solmenix.cxr.payments.spayg.main.PPIdFragment
import com.solmenix.cxr.payments.spayg.main.SpaygMainTopUpFragment
import com.solmenix.cxr.presentation.interactors.AccountsInteractor
import com.solmenix.cxr.reportproblem.MessageFragment
import com.solmenix.cxr.reportproblem.MovingHomeMessageFragment
import com.solmenix.cxr.reportproblem.ReportProblemConfirmationFragment
import com.solmenix.cxr.reportproblem.problemsubject.ProblemSubjectFragment
import com.solmenix.cxr.settings.main.SettingsFragment
import com.solmenix.cxr.smartpayg.topup.TopUpSummaryFragment
import com.solmenix.cxr.spreadtheword.SpreadTheWordFragment
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.ShortcutsHelper
import com.solmenix.cxr.utils.modalFragment
import com.solmenix.cxr.utils.pushFragment
import com.solmenix.cxr.utils.showSolmenixDialog
import com.solmenix.cxr.yourprofile.main.YourProfileFragment

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Its only state is the tab cache, the start flag and the pending action. Each method receives the
 * activity whose fragment manager it works on, and login, payments and reset-password work goes to
 * coordinators fetched from the coordinator manager.
 */
class MainCoordinator constructor(
    private val coordinatorManager: CoordinatorManager,
    private val userRepository: UserRepository,
    private val customerRepository: CustomerRepository,
    private val accountsInteractor: AccountsInteractor,
    private val helpRepository: HelpRepository,
    private val externalClients: ExternalClients,
    private val brazeClient: BrazeClient,
    private val analytics: AppAnalytics
) : Coordinator {

    /**
     * Tab fragments keyed by the tab type's name. createTabFragment fills it, so each tab type
     * gets one instance that provideTab returns on every later call, and this class never removes
     * an entry.
     */
    private var tabCache = mutableMapOf<String, Fragment>()

    /**
     * True once a logged-in user has reached the main screen through start or loggedIn, and false
     * after logoutUser. It is written with postValue, so observers see a change only after the
     * main thread runs the posted update.
     */
    internal val isStarted = MutableLiveData(false)
    /**
     * Action deferred until the user picks an account in the selector. onAccountSelected runs it
     * once and resets it to a no-op. Only one action is held, so a second deferral made before a
     * selection replaces the first.
     */
    internal var pendingAction: () -> Unit = {}

    // Suspends until the coordinator has been started for a logged-in user
    internal suspend fun waitForLoggedIn(): Boolean = withContext(Dispatchers.Main) {
        // LiveData.observeForever must be called on the main thread, hence the switch to
        // Dispatchers.Main. A LiveData that already holds true delivers it to a new observer at
        // once, so a caller arriving after start resumes immediately, while false values are
        // ignored and the wait continues. The observer removes itself before resuming, so the
        // continuation resumes once. The result is always true, and if the flag never turns true
        // the caller stays suspended.
        suspendCoroutine<Boolean> { continuation ->
            lateinit var observer: Observer<Boolean>
            observer = Observer { started ->
                if (started == true) {
                    isStarted.removeObserver(observer)
                    continuation.resume(true)
                }
            }
            isStarted.observeForever(observer)
        }
    }

    /**
     * Warms the help cache in the background without forcing a refresh. Success and failure both
     * resume the continuation, so the coroutine ends either way, any error is dropped and the
     * result goes unused.
     */
    private fun cacheHelp(context: Context) = CoroutineScope(Dispatchers.IO).launch {
        suspendCoroutine<Unit> { continuation ->
            helpRepository.getHelp(
                context = context,
                forceRefresh = false,
                success = { continuation.resume(Unit) },
                failure = { continuation.resume(Unit) }
            )
        }
    }

    /**
     * For a logged-in user, the customer id goes to the external clients first, then help is
     * cached and the main screen is pushed without animation. isStarted is set last, so deep-link
     * actions waiting in waitForLoggedIn run after MainFragment is on the stack. Otherwise the
     * login coordinator takes over, and isStarted stays false until loggedIn.
     */
    fun start(activity: AppCompatActivity) {
        if (isLoggedIn()) {
            externalClients.setCustomerId(customerRepository.customerId)
            cacheHelp(activity.applicationContext)
            showMain(activity, false)
            isStarted.postValue(true)
        } else {
            startLogin(activity)
        }
    }

    /**
     * A Uri that DeepLink.from cannot parse (null) is ignored.
     */
    fun handleDeepLink(activity: FragmentActivity, uri: Uri) {
        DeepLink.from(uri)?.let {
            handleDeepLink(activity, it)
        }
    }

    // Runs the action on the main thread once the user is logged in
    private fun resolveAccount(f: () -> Unit) {
        // The IO launch only hosts the suspension, because waitForLoggedIn itself hops to the main
        // thread. The action never runs inside this call, even when the user is already logged in.
        // It runs later, after the coroutine dispatches back to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            if (waitForLoggedIn()) {
                withContext(Dispatchers.Main) { f() }
            }
        }
    }

    // Asks the user to pick an account of the given type first when there is more than one
    private fun resolveAccountSelection(activity: FragmentActivity, accountType: AccountType, f: () -> Unit) {
        // Uses cached accounts when available. Example: with two SPAYG accounts and one default
        // account, a TOP_UP link counts 2 of type SPAYG, so the action is parked and a dismissible
        // picker filtered to SPAYG is shown. With one or zero matching accounts the action runs
        // straight away. On failure nothing runs and no picker appears. Unlike resolveAccount,
        // this does not wait for isStarted.
        accountsInteractor.accounts(
            useCache = true,
            complete = { accounts ->
                if (accounts.count { it.accountType == accountType } > 1) {
                    pendingAction = f
                    showAccountSelection(activity, true, accountType)
                } else {
                    f()
                }
            },
            failure = {},
            // f and the selection change screens, so the accounts are handed over on the main thread.
            dataLoadingScope = CoroutineScope(Dispatchers.Main)
        )
    }

    /**
     * Before acting, it pops the entries above the one named after the primary navigation
     * fragment's tag, or MainFragment's tag when there is none. Flag 0 keeps that named entry, and
     * if no entry has that name nothing is popped. Link types without a branch are ignored, as are
     * links whose typed parser returns null.
     */
    private fun handleDeepLink(activity: FragmentActivity, deepLink: DeepLink): Unit =
        activity.supportFragmentManager.run {
            val tag = (primaryNavigationFragment?.tag ?: MainFragment.tag)
            popBackStackImmediate(tag, 0)
            when (deepLink.type) {
                DeepLinkType.VERIFY_REGISTER_EMAIL -> {
                    VerifyRegisterEmailDeepLink.from(deepLink)?.let {
                        brazeClient.registerLinkTrackingEvent(BrazeEmailLinkTracking.REGISTRATION)
                        analytics.trackEvent(AnalyticsEvent.Registration.SelectVerifyEmailLink(it.uuid))
                        showVerifyEmail(activity, it)
                    }
                }

                DeepLinkType.VERIFY_CHANGE_EMAIL -> {
                    VerifyChangeEmailDeepLink.from(deepLink)?.let {
                        brazeClient.registerLinkTrackingEvent(BrazeEmailLinkTracking.VERIFY_EMAIL)
                        showVerifyEmail(activity, it)
                    }
                }

                DeepLinkType.FORGOT_PASSWORD -> {
                    ForgotPasswordDeepLink.from(deepLink)?.let {
                        brazeClient.registerLinkTrackingEvent(BrazeEmailLinkTracking.FORGOT_PASSWORD)
                        // The reset screen belongs to the login coordinator, so the link's uuid,
                        // reset token and email address are passed to it without waiting for
                        // login.
                        analytics.trackEvent(AnalyticsEvent.ForgotPassword.ForgotPasswordLinkSelected(it.uuid))
                        (coordinatorManager.fetchCoordinator(CoordinatorManager.CoordinatorType.LOGIN) as LoginCoordinator)
                            .showResetPassword(activity, it.uuid, it.resetToken, it.emailAddress)
                    }
                }

                DeepLinkType.BILL_SUMMARY -> {
                    resolveAccount {
                        // Parsing happens inside the deferred action, after login, so an
                        // unparsable link does nothing at that point.
                        BillSummaryDeepLink.from(deepLink)?.let {
                            showBillSummary(activity, it.displayNumber, it.accountId)
                        }
                    }
                }

                DeepLinkType.SPREAD_THE_WORD -> {
                    resolveAccount {
                        showSpreadTheWord(activity)
                    }
                }

                DeepLinkType.HELP -> {
                    resolveAccount {
                        showHelp(activity)
                    }
                }

                DeepLinkType.ENTER_METER_READING -> {
                    // Each let ends in a call returning Unit, so the first elvis fires only when
                    // the parsed link has no accountId, and the second only when the link cannot
                    // be parsed at all. With an id, the app waits for login and switches to that
                    // account. Without one, the user may be asked to pick among default accounts,
                    // and the meter-read tab then opens on whichever account is active.
                    EnterMeterReadingDeepLink.from(deepLink)?.let {
                        it.accountId?.let { id ->
                            resolveAccount {
                                showEnterReadings(activity, id)
                            }
                        } ?: resolveAccountSelection(activity, AccountType.DEFAULT) {
                            showEnterReadings(activity, null)
                        }
                    } ?: resolveAccountSelection(activity, AccountType.DEFAULT) {
                        showEnterReadings(activity, null)
                    }
                }

                DeepLinkType.TOP_UP -> {
                    resolveAccountSelection(activity, AccountType.SPAYG) {
                        selectTab(activity, TabBarItemType.TOP_UP)
                    }
                }

                DeepLinkType.MAKE_PAYMENT -> {
                    resolveAccountSelection(
                        activity,
                        AccountType.DEFAULT
                    ) {
                        selectTab(activity, TabBarItemType.PAY_BILL)
                    }
                }

                else -> {}
            }
        }

    /**
     * Called when login succeeds. isStarted is set first so deferred deep-link actions can
     * proceed, and the login coordinator is dropped from the manager.
     */
    fun loggedIn(activity: FragmentActivity, accounts: List<DetailedAccount>) {
        isStarted.postValue(true)
        coordinatorManager.removeCoordinator(CoordinatorManager.CoordinatorType.LOGIN)
        // Ceased accounts are left out of both the shortcuts and the auto-selection.
        with(accounts.filterNot { it.status.isCeased() }) {
            updateShortcuts(this)
            // Auto-selects when at most one active account remains, unless all accounts are ceased
            // and there are several. Examples: 1 active gives that account, and 2 active gives the
            // picker. 0 active of 1 total is true, but firstOrNull is null, so no account is set.
            // 0 active of 3 total gives the picker.
            val shouldAutoSelect = (size <= 1 && (isNotEmpty() || (accounts.size <= 1)))
            if (shouldAutoSelect) {
                firstOrNull()?.let(customerRepository::setAccount)
            } else {
                showAccountSelection(activity)
            }
        }
        // The main screen is pushed in every case, after the picker, if any, has been requested.
        showMain(activity, animate = true)
    }

    private fun updateShortcuts(accounts: List<DetailedAccount>) {
        // Dynamic launcher shortcuts exist only from API 25 (N_MR1), so older devices skip the
        // update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutsHelper.setDynamicShortcuts(SolmenixApplication.instance, accounts)
        }
    }

    /**
     * Added to the back stack under MainFragment.tag. handleDeepLink and selectTab pop back to
     * that entry, so it must keep this tag.
     */
    fun showMain(activity: FragmentActivity, animate: Boolean) = activity.supportFragmentManager.pushFragment(
        fragment = MainFragment.newInstance(),
        tag = MainFragment.tag,
        addToBackStack = true,
        animate = animate,
        fullscreen = false
    )


    fun showLanding(activity: FragmentActivity) = activity.supportFragmentManager.pushFragment(
        fragment = LandingFragment.newInstance(),
        tag = LandingFragment.tag,
        animate = false,
        fullscreen = true
    )

    /**
     * The defaults give a picker that lists all accounts with canBeDismissed false, which is how
     * loggedIn uses it. Deep links pass canBeDismissed true and an account-type filter.
     */
    fun showAccountSelection(
        activity: FragmentActivity,
        canBeDismissed: Boolean = false,
        filter: AccountType? = null
    ) =
        AccountSelectionFragment.newInstance(canBeDismissed, filter).show(
            activity.supportFragmentManager,
            "AccountSelectionFragment"
        )

    /**
     * The flag is cleared before logging out, so later waitForLoggedIn calls suspend instead of
     * resuming. After logout the application's restart is requested.
     */
    fun logoutUser() {
        isStarted.postValue(false)
        userRepository.logout()
        SolmenixApplication.instance.restart()
    }

    /**
     * Does nothing when the id is already the active account or when no account has that id.
     */
    internal fun switchAccount(accountId: String) {
        if ((customerRepository.activeAccount?.id != accountId)) {
            customerRepository.getAccountById(accountId)
                ?.let(customerRepository::setAccount)
        }
    }

    /**
     * MainFragment is looked up before the pop. The pop back to its entry runs even when the
     * lookup returns null, because also runs on null, but a tab is selected only when MainFragment
     * exists.
     */
    fun selectTab(
        activity: FragmentActivity,
        tab: TabBarItemType
    ): Unit =
        with(activity.supportFragmentManager) {
            (findFragmentByTag(MainFragment.tag) as? MainFragment)
                .also { popBackStackImmediate(MainFragment.tag, 0) }
                ?.selectTab(tab, true)
        }

    private fun startLogin(activity: FragmentActivity) {
        (coordinatorManager.fetchCoordinator(CoordinatorManager.CoordinatorType.LOGIN) as LoginCoordinator)
            .start(activity)
    }

    /**
     * Hands the optional amount and top-up product, both null by default, to the payments
     * coordinator's start.
     */
    fun startPayments(
        activity: FragmentActivity,
        amount: Int? = null,
        topUpMeterProduct: TopUpMeterProduct? = null
    ) {
        (coordinatorManager.fetchCoordinator(CoordinatorManager.CoordinatorType.PAYMENTS) as PaymentsCoordinator)
            .start(activity, amount, topUpMeterProduct)
    }

    /**
     * The product's account becomes active before the amount screen opens. When the lookup finds
     * no account for that id, nothing is pushed.
     */
    fun startTopUp(activity: FragmentActivity, product: TopUpMeterProduct) {
        customerRepository
            .getAccountById(product.accountId)
            ?.let(customerRepository::setAccount) ?: return

        // The listener forwards the chosen amount and product to startPayments, which moves the
        // flow to the payments coordinator.
        activity.supportFragmentManager.pushFragment(SpaygTopUpAmountFragment.newInstance(product).apply {
            setListener(object : SpaygTopUpAmountFragment.Listener {
                override fun topUpAmount(amount: Int, product: TopUpMeterProduct?) {
                    startPayments(
                        activity,
                        amount,
                        product
                    )
                }
            })
        },
            tag = "SpaygTopUpAmountFragment"
        )
    }

    fun showPPId(activity: FragmentActivity, products: List<MeterPoint>) = PPIdFragment.newInstance(products).let {
        it.show(activity.supportFragmentManager, it.tag)
    }

    fun showTopUpSummary(activity: FragmentActivity, payload: PaymentActivityPayload) = activity.supportFragmentManager
        .pushFragment(
            fragment = TopUpSummaryFragment.newInstance(payload),
            tag = TopUpSummaryFragment.tag
        )

    fun showPaymentSummary(activity: FragmentActivity, payload: PaymentActivityPayload) =
        activity.supportFragmentManager.pushFragment(
            fragment = PaymentSummaryFragment.newInstance(payload),
            tag = PaymentSummaryFragment.Tag
        )

    /**
     * Reports a successful payment to Braze, flagged by whether the active account is SPAYG and
     * whether it pays by direct debit. If the active account cannot be loaded, nothing is
     * reported.
     */
    fun paymentCompleted() {
        accountsInteractor.activeAccount(
            useCache = true,
            complete = {
                brazeClient.paymentSuccessful(
                    isSpayg = it.accountType == AccountType.SPAYG,
                    isDirectDebit = it.paymentMethod == AccountPaymentMethod.DIRECT_DEBIT
                )
            },
            failure = {}
        )
    }

    /**
     * Tab fragments are created on first request, and the same instance is returned afterwards.
     */
    fun provideTab(tabBarItemType: TabBarItemType): Fragment {
        return (tabCache[tabBarItemType.name] ?: createTabFragment(tabBarItemType))
    }

    /**
     * Dismisses the picker, runs the action parked by resolveAccountSelection, then clears it so a
     * later selection does not run it again. With nothing parked, the no-op runs.
     */
    fun onAccountSelected(selectionFragment: AccountSelectionFragment) {
        dismissSelectionFragment(selectionFragment)
        pendingAction()
        pendingAction = {}
    }

    fun dismissSelectionFragment(selectionFragment: AccountSelectionFragment) {
        selectionFragment.dismiss()
    }

    /**
     * An account id from a deep link switches the active account first, so the summary opens with
     * that account active.
     */
    fun showBillSummary(activity: FragmentActivity, displayNumber: String, accountId: String? = null) {
        accountId?.let(::switchAccount)

        activity.supportFragmentManager.pushFragment(
            BillSummaryFragment.newInstance(displayNumber),
            "BillSummaryFragment"
        )
    }

    /**
     * Overload for a Bill already in hand. It leaves the active account unchanged.
     */
    fun showBillSummary(activity: FragmentActivity, bill: Bill) =
        activity.supportFragmentManager.pushFragment(
            fragment = BillSummaryFragment.newInstance(bill),
            tag = "BillSummaryFragment"
        )

    fun showWhyEstimated(activity: FragmentActivity) =
        activity.supportFragmentManager.pushFragment(
            fragment = WhyEstimatedFragment.newInstance(),
            tag = WhyEstimatedFragment.Tag
        )

    /**
     * A null id keeps the current active account. Selecting the meter-read tab then pops back to
     * MainFragment.
     */
    internal fun showEnterReadings(activity: FragmentActivity, accountId: String?) {
        accountId?.let(::switchAccount)
        selectTab(activity, TabBarItemType.METER_READ)
    }

    fun showZeroConsumption(
        activity: FragmentActivity,
        listener: OverrideListener,
        meterReadSubmission: MeterReadSubmission
    ) = ZeroConsumptionFragment.newInstance(listener, meterReadSubmission).let {
        it.show(activity.supportFragmentManager, it.tag)
    }

    fun showZeroConSuccess(activity: FragmentActivity) = ZeroConsumptionSuccessFragment().let {
        it.show(activity.supportFragmentManager, it.tag)
    }

    /**
     * The listener type is fully qualified because the zero-consumption package's OverrideListener
     * is the one imported.
     */
    fun showLowerThanPrevious(
        activity: FragmentActivity,
        listener: com.solmenix.cxr.meterread.lowerthanprevious.OverrideListener,
        meterReadSubmission: MeterReadSubmission
    ) = LowerThanPreviousFragment.newInstance(listener, meterReadSubmission).let {
        it.show(activity.supportFragmentManager, it.tag)
    }

    fun showLowerThanPreviousSuccess(activity: FragmentActivity) = LowerThanPreviousSuccessFragment().let {
        it.show(activity.supportFragmentManager, it.tag)
    }

    fun showActivityOnboarding(
        activity: FragmentActivity,
        accountType: AccountType,
        onboardingType: OnboardingType
    ) = activity.supportFragmentManager.modalFragment(
        fragment = ActivityFeedOnboardingFragment.newInstance(accountType, onboardingType),
        tag = "ActivityFeedOnboardingFragment"
    )

    fun showHelp(activity: FragmentActivity) = activity.supportFragmentManager.pushFragment(
        fragment = HelpFragment.newInstance(),
        tag = HelpFragment.tag
    )

    fun showHelpContent(activity: FragmentActivity, helpContent: HelpContent) =
        activity.supportFragmentManager.pushFragment(
            fragment = HelpContentFragment.newInstance(helpContent),
            tag = "HelpContentFragment"
        )

    fun showHelpSubject(activity: FragmentActivity, subject: HelpSubject) =
        activity.supportFragmentManager.pushFragment(
            fragment = HelpSubjectFragment.newInstance(subject),
            tag = "HelpSubjectFragment"
        )

    fun showReportProblemSubjects(activity: FragmentActivity, helpContent: HelpContent? = null) =
        activity.supportFragmentManager.pushFragment(
            fragment = ProblemSubjectFragment.newInstance(helpContent),
            tag = ProblemSubjectFragment.getTag()
        )

    /**
     * Only a subject exactly equal to the moving-home text (case-sensitive) gets the moving-home
     * message screen, and any other subject gets the general message screen.
     */
    fun showReportProblemMessage(activity: FragmentActivity, subject: String) =
        if (subject == "I'm moving home")
            activity.supportFragmentManager.pushFragment(
                fragment = MovingHomeMessageFragment.newInstance(subject),
                tag = MovingHomeMessageFragment.Tag
            )
        else
            activity.supportFragmentManager.pushFragment(
                fragment = MessageFragment.newInstance(subject),
                tag = MessageFragment.getTag()
            )

    /**
     * The success event is tracked with the subject name, which may be null, before the
     * confirmation screen is pushed.
     */
    fun showReportProblemConfirmation(activity: FragmentActivity, subjectName: String?, showExtraContent: Boolean = false) {
        analytics.trackEvent(AnalyticsEvent.Help.SubmitReportProblemSuccess(subjectName))
        activity.supportFragmentManager.pushFragment(
            ReportProblemConfirmationFragment.newInstance(showExtraContent),
            "ReportProblemConfirmation"
        )
    }

    fun goToSetupNewHome(activity: FragmentActivity) {
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://join.energy-supplier.example/")
            )
        )
    }

    fun showWebView(activity: FragmentActivity, url: String) =
        activity.supportFragmentManager.pushFragment(
            fragment = WebViewFragment.newInstance(url),
            tag = "WebViewFragment"
        )

    fun showCallUs(from: CallUsType, activity: FragmentActivity) =
        activity.supportFragmentManager.modalFragment(
            fragment = CallUsFragment.newInstance(from),
            tag = CallUsFragment.TAG
        )

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. The user places the call, so no
     * call permission is needed.
     */
    fun callCustomerServices(phoneNumber: String, activity: FragmentActivity) {
        activity.startActivity(
            Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:$phoneNumber")
            }
        )
    }

    /**
     * Confirming dismisses the dialog and then runs logoutUser, while cancel only dismisses.
     */
    fun showLogoutConfirmation(activity: FragmentActivity) =
        SolmenixDialog.newInstance(
            title = activity.getString(R.string.logout_title),
            message = activity.getString(R.string.logout_message),
            primaryCTA = activity.getString(R.string.log_out),
            secondaryCTA = activity.getString(android.R.string.cancel),
            lottieResId = R.raw.lottie_popup_logout,
            listener = object : SolmenixDialog.SolmenixDialogListener {
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                    logoutUser()
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
            .show(activity.supportFragmentManager, SolmenixDialog.tag)

    private fun showVerifyEmail(activity: FragmentActivity, deepLink: VerifyEmailDeepLink) =
        activity.supportFragmentManager.pushFragment(
            fragment = VerifyingEmailFragment.newInstance(deepLink),
            tag = VerifyingEmailFragment.tag
        )

    fun onEmailVerified(
        activity: FragmentActivity,
        uuid: String,
        reason: EmailVerificationReason,
        token: String? = null,
        emailAddress: String? = null
    ) {
        // A registration verification needs a token, so a null token does nothing. A confirmed
        // email change pops the verifying screen and then shows the email-updated dialog.
        when (reason) {
            EmailVerificationReason.REGISTRATION -> {
                token?.let { t ->
                    (coordinatorManager.fetchCoordinator(CoordinatorManager.CoordinatorType.LOGIN) as LoginCoordinator)
                        .onEmailVerified(activity, uuid, t, emailAddress)
                }
            }

            EmailVerificationReason.CHANGE -> {
                activity.supportFragmentManager.popBackStack()
                showEmailChangedDialog(activity)
            }
        }
    }

    /**
     * The failure screen gets the address, reason and error, and its retry comes back through
     * onEmailVerificationFailedAction.
     */
    fun onEmailVerificationFailed(
        activity: FragmentActivity,
        emailAddress: String,
        reason: EmailVerificationReason,
        error: SolmenixError
    ) =
        activity.supportFragmentManager.pushFragment(
            fragment = VerifyingEmailFailedFragment.newInstance(emailAddress, reason, error),
            tag = VerifyingEmailFailedFragment.Tag
        )

    fun onEmailVerificationFailedAction(
        activity: FragmentActivity,
        emailAddress: String,
        reason: EmailVerificationReason
    ) {
        // A failed registration retries through the login coordinator with the same address, and a
        // failed email change pops one entry off the back stack.
        when (reason) {
            EmailVerificationReason.REGISTRATION -> {
                (coordinatorManager.fetchCoordinator(CoordinatorManager.CoordinatorType.LOGIN) as LoginCoordinator)
                    .onEmailVerificationRetry(activity, emailAddress)
            }

            EmailVerificationReason.CHANGE -> {
                activity.supportFragmentManager.popBackStack()
            }
        }
    }

    fun onMoreMenuItemSelected(activity: FragmentActivity, moreMenuItem: MoreMenuItem) {
        // Each handled item tracks its analytics event before navigating, and items without a
        // branch do nothing.
        when (moreMenuItem) {
            MoreMenuItem.SETTINGS -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectSettings())
                showSettings(activity)
            }

            MoreMenuItem.ABOUT_DIRECT_DEBIT -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectAboutDirectDebit())
                viewAboutDirectDebit(activity)
            }

            MoreMenuItem.ABOUT_SMART_METERS -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectAboutSmartMeters())
                viewAboutSmartMeters(activity)
            }

            MoreMenuItem.SPREAD_THE_WORD -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectSpreadTheWord())
                showSpreadTheWord(activity)
            }

            MoreMenuItem.HELP -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectHelp())
                showHelp(activity)
            }

            MoreMenuItem.YOUR_PROFILE -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectYourProfile())
                showYourProfile(activity)
            }

            MoreMenuItem.LOGOUT -> {
                analytics.trackEvent(AnalyticsEvent.MoreMenu.SelectLogout())
                showLogoutConfirmation(activity)
            }

            else -> {
            }
        }
    }

    private fun showSettings(activity: FragmentActivity) =
        activity.supportFragmentManager.pushFragment(
            fragment = SettingsFragment.newInstance(),
            tag = SettingsFragment.Tag
        )

    private fun showYourProfile(activity: FragmentActivity) =
        activity.supportFragmentManager.pushFragment(
            fragment = YourProfileFragment.newInstance(),
            tag = "YourProfileFragment"
        )

    private fun viewAboutDirectDebit(activity: FragmentActivity) =
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.energy-supplier.example/customer-service/pay-your-bill/set-up-a-direct-debit")
            )
        )

    private fun viewAboutSmartMeters(activity: FragmentActivity) =
        activity.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.energy-supplier.example/customer-service/smart-meters")
            )
        )

    /**
     * Both buttons only dismiss, and only the primary label is supplied.
     */
    private fun showEmailChangedDialog(activity: FragmentActivity) {
        val title = activity.getString(R.string.email_updated)
        val message = activity.getString(R.string.account_new_email)
        val primaryButtonTitle = activity.getString(R.string.ok)

        activity.showSolmenixDialog(
            title = title,
            message = message,
            primaryCTA = primaryButtonTitle,
            listener = object : SolmenixDialog.SolmenixDialogListener {
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
    }

    fun showRegistrationFailedDialog(activity: FragmentActivity) {
        val title = activity.getString(R.string.registration)
        val message = activity.getString(R.string.registration_error)
        val primaryButtonTitle = activity.getString(R.string.ok)

        activity.showSolmenixDialog(
            title = title,
            message = message,
            primaryCTA = primaryButtonTitle,
            listener = object : SolmenixDialog.SolmenixDialogListener {
                override fun onPrimaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }

                override fun onSecondaryClicked(dialog: SolmenixDialog) {
                    dialog.dismiss()
                }
            }
        )
    }

    fun showSpreadTheWord(activity: FragmentActivity) =
        activity.supportFragmentManager.pushFragment(
            fragment = SpreadTheWordFragment.newInstance(),
            tag = SpreadTheWordFragment.tag
        )

    private fun isLoggedIn() = userRepository.isLoggedIn()

    private fun createTabFragment(tabBarItemType: TabBarItemType): Fragment {
        // The when has no else branch and is returned, so a new TabBarItemType value will not
        // compile until it gets a fragment here. The new fragment is stored in tabCache under the
        // enum name before it is returned.
        return when (tabBarItemType) {
            TabBarItemType.HOME -> HomeFragment.newInstance()
            TabBarItemType.BILLS -> BillsFragment.newInstance()
            TabBarItemType.ACTIVITY_FEED -> ActivityFeedFragment.newInstance()
            TabBarItemType.PAY_BILL -> MakePaymentFragment.newInstance()
            TabBarItemType.TOP_UP -> SpaygMainTopUpFragment.newInstance()
            TabBarItemType.METER_READ -> MeterReadFragment.newInstance()
            TabBarItemType.MORE -> MoreMenuFragment.newInstance()
        }.also { tabCache[tabBarItemType.name] = it }
    }

    fun openURL(activity: FragmentActivity, url: String) {
        // A missing handler is turned into an exception so it follows the same path as failures
        // from startActivity: the URL and message are logged, and nothing is shown to the user.
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (browserIntent.resolveActivity(activity.packageManager) == null)
                throw Exception("No activity found to handle intent")
            activity.startActivity(browserIntent)
        } catch (ex: Exception) {
            Timber.e("unable to open URL $url : ${ex.localizedMessage}")
        }
    }

    fun copyToClipboard(activity: FragmentActivity, text: String) {
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.apply {
            setPrimaryClip(ClipData.newPlainText("energy-supplier", text))
        }
        // The toast appears even when the clipboard service is unavailable and nothing was copied.
        Toast.makeText(activity, activity.getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    fun shareURL(activity: FragmentActivity, url: String) {
        val sendIntent = Intent()
            .apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, url)
                type = "text/plain"
            }
        // The chooser, with an empty title, makes the user pick the target app each time instead
        // of using a saved default.
        val shareIntent = Intent.createChooser(sendIntent, "")
        activity.startActivity(shareIntent)
    }
}
