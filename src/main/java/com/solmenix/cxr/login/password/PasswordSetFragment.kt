/*
 * Shows the screen that follows setting a password and logs the user in with the email and
 * password it was created with. newInstance puts both values in the arguments bundle, and onCreate
 * copies them into the fragment-scoped PasswordSetViewModel before any view exists, so they are
 * set before the autoLogin button can be tapped. A tap starts the login. One observer routes the
 * activity through LoginCoordinator to the logged-in flow or back to landing, and the other shows
 * or hides the button's spinner.
 */
package com.solmenix.cxr.login.password

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.utils.SolmenixButton
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PasswordSetFragment : Fragment() {

    companion object {
        const val Tag = "PasswordSetFragment"

        private const val ArgEmail = "email"
        private const val ArgPassword = "password"

        /**
         * Putting the credentials in the arguments bundle keeps them available when the system
         * recreates the fragment.
         */
        fun newInstance(email: String, password: String): PasswordSetFragment {
            val fragment = PasswordSetFragment()
            val args = Bundle()
            args.putString(ArgEmail, email)
            args.putString(ArgPassword, password)
            fragment.arguments = args
            return fragment
        }
    }

    val coordinator by inject<LoginCoordinator>()

    private val passwordSetViewModel by viewModel<PasswordSetViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val argEmail = arguments?.getString(ArgEmail)
        // A missing argument becomes an empty string rather than null, which matches the view
        // model's defaults.
        passwordSetViewModel.email = argEmail ?: ""

        val argPassword = arguments?.getString(ArgPassword)
        passwordSetViewModel.password = argPassword ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password_set, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addListeners()
        addObservers()
    }

    private fun addListeners() {
        view!!.findViewById<SolmenixButton>(R.id.autoLogin)!!.setOnClickListener {
            passwordSetViewModel.login()
        }
    }

    private fun addObservers() {
        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        passwordSetViewModel.loginSuccess.observe(viewLifecycleOwner, Observer {
            // loginSuccess has no value until the first login finishes, so null means there is
            // nothing to act on yet. activity is null while the fragment is detached, and then no
            // navigation happens.
            if (it != null) {
                if (it) {
                    activity?.let { fragmentActivity ->
                        coordinator.loggedIn(fragmentActivity)
                    }
                } else {
                    // if the login request fails, go back to the landing screen
                    activity?.let { fragmentActivity ->
                        coordinator.backToLanding(fragmentActivity)
                    }
                }
            }
        })

        passwordSetViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                view!!.findViewById<SolmenixButton>(R.id.autoLogin)!!.showLoading()
            } else {
                view!!.findViewById<SolmenixButton>(R.id.autoLogin)!!.hideLoading()
            }
        })
    }
}
