/*
 * Shows an account problem screen whose content depends on an AccountProblemReason passed in the
 * fragment's argument bundle. newInstance stores the reason, and onViewCreated reads it back
 * before setFragmentView and addViewListeners, which both branch on it. For NO_ACTIVE_ACCOUNTS the
 * animation is hidden, the phone number removed, the text replaced and the button logs out. Any
 * other reason keeps the layout, underlines the phone number and sends the button back to
 * registration. Pausing the fragment logs the user out through MainCoordinator.
 */
package com.solmenix.cxr.login.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.underlineText

import org.koin.android.ext.android.inject

class AccountProblemFragment : Fragment() {
    private val coordinator: LoginCoordinator by inject()
    private val mainCoordinator: MainCoordinator by inject()
    /**
     * Set only in onViewCreated, so reading it earlier throws an uninitialized lateinit exception.
     */
    lateinit var reason: AccountProblemReason

    companion object {
        private const val ArgAccountProblemReason = "reason"

        private const val Tag = "AccountProblemFragment"
        val tag = Tag

        /**
         * Creates and returns a new instance of [AccountProblemFragment].
         *
         * @return A new instance of the fragment.
         */
        fun newInstance(
            reason: AccountProblemReason = AccountProblemReason.REGISTRATION_FAILED
        ): AccountProblemFragment {
            val fragment = AccountProblemFragment()
            val arguments = Bundle()
            // Enum values are Serializable, so the reason survives the fragment being recreated
            // from its arguments.
            arguments.putSerializable(ArgAccountProblemReason, reason)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_registration_problem, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the fragment was built through newInstance; with no arguments the null would
        // fail the non-null cast and crash here.
        reason = arguments?.getSerializable(ArgAccountProblemReason) as AccountProblemReason
        setFragmentView()
        addViewListeners()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when the app is only backgrounded, so the session does
        // not outlive this screen.
        mainCoordinator.logoutUser()
    }

    private fun setFragmentView() {
        if (reason == AccountProblemReason.NO_ACTIVE_ACCOUNTS) {
            requireView().findViewById<LottieAnimationView>(R.id.errorLottieAnimation).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.accountProblemTitle).text =
                getString(R.string.no_active_account_title)
            requireView().findViewById<TextView>(R.id.accountProblemMessage).text =
                getText(R.string.no_active_account_message)
            // GONE rather than INVISIBLE frees the phone row's space, while the animation keeps
            // its space.
            requireView().findViewById<TextView>(R.id.accountProblemPhone).visibility = View.GONE
            requireView().findViewById<SolmenixButton>(R.id.accountProblemButton).setText(
                getString(R.string.ok))
        } else {
            requireView().findViewById<TextView>(R.id.accountProblemPhone)
                .underlineText()
        }
    }

    /**
     * Adds view listeners to the fragment's UI components.
     *
     * - Phone text: Triggers a call to customer services.
     * - Account problem button: Logs the user out when there are no active accounts,
     *   otherwise goes back to registration.
     */
    fun addViewListeners() {
        requireView().findViewById<TextView>(R.id.accountProblemPhone).apply {
            setOnClickListener {
                // If the fragment is no longer attached to an activity, the click does nothing.
                activity?.let {
                    coordinator.callCustomerServices(
                        getString(
                            R.string.ContactPhoneNumber
                        ), it
                    )
                }
            }
        }
        requireView().findViewById<SolmenixButton>(R.id.accountProblemButton).apply {
            setOnClickListener {
                activity?.let {
                    // Mirrors the branch in setFragmentView, so the button's action matches the
                    // text shown.
                    when (reason) {
                        AccountProblemReason.NO_ACTIVE_ACCOUNTS -> mainCoordinator.logoutUser()
                        else -> coordinator.backToRegistration(it)
                    }
                }
            }
        }
    }
}
