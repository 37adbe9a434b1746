/*
 * Runs screen navigation for the login flow inside a FragmentActivity. It chooses the first screen
 * from the UserRepository login state, then pushes or shows as modals the login, registration,
 * email-check and password fragments, and pops back to named back-stack entries. Screens call its
 * methods as callbacks, and several of those forward app-wide actions to MainCoordinator. One flag
 * is shared by start, preloadFinished and showPreloadError. When a session is restored from tokens
 * alone, that flag makes a failed preload log out and return to landing instead of showing a
 * failure screen.
 */
package com.solmenix.cxr.login

import android.content.Intent
import android.net.Uri

import androidx.fragment.app.FragmentActivity

import com.solmenix.cxr.Coordinator
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.login.email.check.CheckYourEmailFragment
import com.solmenix.cxr.login.landing.LandingFragment
import com.solmenix.cxr.login.main.LoginFragment
import com.solmenix.cxr.login.password.PasswordActionType
import com.solmenix.cxr.login.password.PasswordFragment
import com.solmenix.cxr.login.password.PasswordSetFragment
import com.solmenix.cxr.login.password.forgotten.ForgottenPasswordFragment
import com.solmenix.cxr.login.registration.AccountProblemFragment
import com.solmenix.cxr.login.registration.AccountProblemReason
import com.solmenix.cxr.login.registration.RegisterForOnlineAccountEmailFragment
import com.solmenix.cxr.login.registration.RegisterForOnlineAccountFragment
import com.solmenix.cxr.network.model.AccountsError
import com.solmenix.cxr.network.model.SolmenixError
import com.solmenix.cxr.network.model.NetworkError
import com.solmenix.cxr.preload.PreloadFragment
import com.solmenix.cxr.presentation.taskfailure.TaskFailureFragment
import com.solmenix.cxr.presentation.taskfailure.TaskFailureViewModel
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.modalFragment
import com.solmenix.cxr.utils.pushFragment
import com.solmenix.cxr.utils.showSolmenixDialog

/**
 * Holds no activity or fragment reference, so every navigation method takes the activity it acts
 * on as a parameter.
 */
class LoginCoordinator(
    private val mainCoordinator: MainCoordinator,
    private val userRepository: UserRepository
) : Coordinator {

    /**
     * Set only by start's token branch. It is cleared by preloadFinished or by the logout branch
     * of showPreloadError, so a preload pushed through loggedIn with the flag still false shows
     * TaskFailureFragment on failure.
     */
    private var shouldLogOutOnPreloadError: Boolean = false

    fun start(activity: FragmentActivity) {
        // isLoggedIn is tested first, so a user who is logged in and also has tokens goes straight
        // to preload without setting the logout-on-failure flag.
        when {
            isLoggedIn() -> loggedIn(activity)
            // login tokens without a full login: preload on top of landing, logging out if preload fails
            hasLoginTokens() -> {
                shouldLogOutOnPreloadError = true

                // Landing is pushed under preload so that backToLanding, after a failed preload,
                // has a LandingFragment entry to return to.
                activity.supportFragmentManager.pushFragment(LandingFragment.newInstance(),
                    LandingFragment.tag,
                    fullscreen = true,
                    animate = false)
                activity.supportFragmentManager.pushFragment(PreloadFragment.newInstance(),
                    PreloadFragment.tag,
                    fullscreen = true,
                    animate = false)
            }
            else -> {
                activity.supportFragmentManager.pushFragment(LandingFragment.newInstance(),
                    LandingFragment.tag,
                    fullscreen = true,
                    animate = false)
            }
        }
    }

    //region navigation helpers
    fun showLogin(activity: FragmentActivity) {
        activity.supportFragmentManager.pushFragment(LoginFragment.newInstance(),
            LoginFragment.tag)
    }

    fun showRegistration(activity: FragmentActivity) {
        activity.supportFragmentManager.pushFragment(RegisterForOnlineAccountFragment.newInstance(),
            RegisterForOnlineAccountFragment.getTag())
    }

    fun showEmailRegistration(
        account: String,
        postcode: String,
        activity: FragmentActivity,
    ) {
        activity.supportFragmentManager.pushFragment(RegisterForOnlineAccountEmailFragment.newInstance(
            account,
            postcode),
            RegisterForOnlineAccountEmailFragment.tag)
    }
    //endregion

    //region callbacks
    fun loggedIn(activity: FragmentActivity, animate: Boolean = false) {
        // Also called by start with animate false. Unlike the token branch, it does not pass
        // fullscreen.
        activity.supportFragmentManager.pushFragment(PreloadFragment.newInstance(),
            PreloadFragment.tag,
            animate = animate)
    }
    //endregion

    //region UserRepository
    fun isLoggedIn() = userRepository.isLoggedIn()
    fun hasLoginTokens() = userRepository.hasLoginTokens()
    //endregion

    //region PreloadFragment
    fun preloadFinished(activity: FragmentActivity, accounts: List<DetailedAccount>) {
        // The accounts go to MainCoordinator before the flag is cleared. Later preload errors then
        // no longer log the user out.
        mainCoordinator.loggedIn(activity, accounts)
        shouldLogOutOnPreloadError = false
    }

    fun showCallUs(callUsType: CallUsType, activity: FragmentActivity) = mainCoordinator.showCallUs(callUsType, activity)
    //endregion

    //region LoginFragment
    fun showForgottenEmail(activity: FragmentActivity) {
        // Shown modally rather than pushed, and it uses the same CallUsType as showCallUs.
        activity.supportFragmentManager.modalFragment(CallUsFragment.newInstance(CallUsType.FORGOTTEN_EMAIL),
            CallUsFragment.TAG)
    }

    /**
     * email defaults to null, so ForgottenPasswordFragment also gets null when the caller has no
     * address to pass.
     */
    fun forgottenPassword(activity: FragmentActivity, email: String? = null) {
        activity.supportFragmentManager.modalFragment(ForgottenPasswordFragment.newInstance(email),
            ForgottenPasswordFragment.Tag)
    }
    //endregion

    //region ForgottenPasswordFragment
    fun passwordResetEmailRequested(email: String, activity: FragmentActivity) {
        // Passes true as the second argument. registrationEmailRequested passes false plus a
        // string resource and another false, so one fragment class serves both the reset and the
        // registration flows.
        activity.supportFragmentManager.pushFragment(CheckYourEmailFragment.newInstance(email,
            true),
            CheckYourEmailFragment.tag)
    }
    //endregion

    //region RegisterForOnlineAccountFragment
    fun registrationEmailRequested(email: String, activity: FragmentActivity) {
        activity.supportFragmentManager.pushFragment(CheckYourEmailFragment.newInstance(email,
            false,
            R.string.online_account_verify_email,
            false),
            CheckYourEmailFragment.tag)
    }
    //endregion

    //region CheckYourEmailFragment
    fun showResetPassword(activity: FragmentActivity, uuid: String, token: String, emailAddress: String?) {
        val passwordFragment = PasswordFragment.newInstance(uuid,
            token,
            PasswordActionType.RESET,
            emailAddress)

        // Pops every entry above the one named LandingFragment.tag and keeps that entry (flags 0).
        // The reset screen then sits directly on landing, not on the forgotten-password and
        // check-email screens. If no such entry exists, nothing is popped.
        activity.supportFragmentManager.popBackStackImmediate(LandingFragment.tag, 0)
        activity.supportFragmentManager.pushFragment(passwordFragment,
            PasswordFragment.Tag)
    }

    /**
     * Uses a literal tag rather than a constant on the fragment class.
     */
    fun showPasswordSet(activity: FragmentActivity, email: String, password: String) {
        val fragment = PasswordSetFragment.newInstance(email, password)
        activity.supportFragmentManager.pushFragment(
            fragment,
            "PasswordSetFragment"
        )
    }

    /**
     * Creating a password after email verification is shown modally. A reset is pushed after
     * popping to landing.
     */
    fun onEmailVerified(activity: FragmentActivity, uuid: String, token: String, emailAddress: String?) {
        activity.supportFragmentManager.modalFragment(PasswordFragment.newInstance(uuid,
            token,
            PasswordActionType.CREATE,
            emailAddress),
            PasswordFragment.Tag)
    }

    /**
     * Pushes a fresh CheckYourEmailFragment with the registration arguments, on top of whatever is
     * already on the stack.
     */
    fun onEmailVerificationRetry(activity: FragmentActivity, emailAddress: String) {
        registrationEmailRequested(emailAddress, activity)
    }
    //endregion

    //region RegisterAccountFragment
    fun showRegistrationProblem(activity: FragmentActivity, reason: AccountProblemReason = AccountProblemReason.REGISTRATION_FAILED
    ) {
        // Without a reason argument, REGISTRATION_FAILED is shown.
        activity.supportFragmentManager.pushFragment(AccountProblemFragment.newInstance(reason),
            AccountProblemFragment.tag)
    }
    //endregion

    //region back navigation
    fun backToLogin(activity: FragmentActivity) {
        // Pops back to the LoginFragment entry and leaves it showing. If that entry is absent, the
        // stack is unchanged.
        activity.supportFragmentManager.popBackStackImmediate(LoginFragment.tag, 0)
    }

    fun backToLanding(activity: FragmentActivity) {
        activity.supportFragmentManager.popBackStackImmediate(LandingFragment.tag, 0)
    }

    fun backToRegistration(activity: FragmentActivity) {
        // Uses the activity's own back handling rather than a named pop, so it goes back one step,
        // or more if a back callback intercepts.
        activity.onBackPressed()
    }
    //endregion

    //region navigation
    fun openSwitchUrl(activity: FragmentActivity) {
        // Opens the quote-and-switch page in whichever app handles ACTION_VIEW for that URI,
        // outside this activity.
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.energy.example/for-your-home/quote-and-switch")).run {
            activity.startActivity(this)
        }
    }
    //endregion

    //region call us
    fun callCustomerServices(number: String, activity: FragmentActivity) {
        mainCoordinator.callCustomerServices(number, activity)
    }
    //endregion

    fun showRegistrationFailedDialog(activity: FragmentActivity) {
        mainCoordinator.showRegistrationFailedDialog(activity)
    }

    //region intents
    fun openEmailApp(activity: FragmentActivity) {
        // ACTION_MAIN with CATEGORY_APP_EMAIL opens an email app's main screen rather than a
        // compose screen. The chooser with a null title lets the user pick when several email apps
        // are installed.
        Intent().apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_APP_EMAIL)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.let { intent ->
            activity.startActivity(Intent.createChooser(intent, null))
        }
    }

    fun showNetworkErrorDialog(activity: FragmentActivity) {
        with(activity) {
            // Offers only a primary button, which just dismisses the dialog, so the user stays on
            // the current screen.
            showSolmenixDialog(title = getString(R.string.offline_error_title),
                message = getString(R.string.offline_error_message),
                primaryCTA = getString(R.string.ok),
                lottieResId = R.raw.lottie_popup_offline,
                listener = object : SolmenixDialog.SolmenixDialogListener {
                    override fun onPrimaryClicked(dialog: SolmenixDialog) {
                        dialog.dismiss()
                    }
                }
            )
        }
    }
    //endregion

    //region error handling
    fun showPreloadError(error: SolmenixError, activity: FragmentActivity) {
        // AccountsError is checked before the flag, so an account problem always gets its own
        // dialog or screen, even for a token-restored session that would otherwise be logged out.
        when {
            error is AccountsError -> handleUnsupportedAccountError(activity, error)
            shouldLogOutOnPreloadError -> {
                // The flag is cleared before logging out, so a second preload error shows
                // TaskFailureFragment instead of logging out again.
                shouldLogOutOnPreloadError = false
                userRepository.logout()
                backToLanding(activity)
            }
            else -> {
                // NetworkError maps to NETWORK and every other SolmenixError to GENERIC.
                // PreloadFragment.tag is passed to the failure screen together with that type.
                val failureType = when (error) {
                    is NetworkError -> TaskFailureViewModel.FailureType.NETWORK
                    else -> TaskFailureViewModel.FailureType.GENERIC
                }

                activity.supportFragmentManager.pushFragment(
                    TaskFailureFragment.newInstance(failureType, PreloadFragment.tag),
                    "TaskFailureFragment"
                )
            }
        }
    }

    private fun handleUnsupportedAccountError(activity: FragmentActivity, error: AccountsError) {
        // The variable is declared before it is assigned, so the lambda can refer to it and set it
        // to null. The lambda captures the variable itself, not a copy of its value.
        var logoutUser: (() -> Unit)? = null
        logoutUser = {
            mainCoordinator.logoutUser()
            // log out only once, whichever dialog callback fires first
            logoutUser = null
        }

        // Only the UNSUPPORTED_ACCOUNT value gets the dialog. Any other type value shows the
        // no-active-accounts screen, which does not log the user out.
        if (error.type == AccountsError.Type.UNSUPPORTED_ACCOUNT.value) {
            with(activity) {
                showSolmenixDialog(title = getString(R.string.preload_account_unsupported_title),
                    message = getString(R.string.preload_account_unsupported_message),
                    primaryCTA = getString(R.string.lets_go),
                    lottieResId = R.raw.lottie_popup_error,
                    listener = object : SolmenixDialog.SolmenixDialogListener {
                        override fun onPrimaryClicked(dialog: SolmenixDialog) {
                            // The user is logged out before the login page opens in a browser.
                            logoutUser?.invoke()
                            mainCoordinator.openURL(activity, "https://online.energy.example/login")
                        }

                        // Dismissing without pressing the button also logs out. If the primary
                        // click already ran, logoutUser is null here and nothing happens.
                        override fun onDismissed(dialog: SolmenixDialog) {
                            logoutUser?.invoke()
                        }

                        // The dialog pausing logs out too. Whichever of the three callbacks fires
                        // first performs the logout.
                        override fun onPaused(dialog: SolmenixDialog) {
                            logoutUser?.invoke()
                        }
                    }
                )
            }
        } else {
            // Shown modally, with NO_ACTIVE_ACCOUNTS in place of the default reason used by
            // showRegistrationProblem.
            activity.supportFragmentManager.modalFragment(AccountProblemFragment.newInstance(AccountProblemReason.NO_ACTIVE_ACCOUNTS),
                AccountProblemFragment.tag
            )
        }
    }
    //endregion
}
