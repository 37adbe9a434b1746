/*
 * Shows the confirmation screen after an email has been sent. newInstance packs the address, a
 * retry flag, a title resource and a back-target flag into the arguments bundle. onViewCreated
 * copies these into the view model before the setup helpers fill the title, message and
 * instructions, since those helpers read the view model's fields. Button clicks go to the injected
 * LoginCoordinator, which either opens an email app or returns to login or to landing, depending
 * on the stored flag.
 */
package com.solmenix.cxr.login.email.check

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R
import com.solmenix.cxr.login.LoginCoordinator
import com.solmenix.cxr.utils.CustomFragmentNavigation
import com.solmenix.cxr.utils.NewInstanceFragmentException
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class CheckYourEmailFragment : Fragment(),
    CustomFragmentNavigation {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_check_your_email, container, false)
        return view
    }

    private val coordinator: LoginCoordinator by inject()

    /**
     * Its fields are filled in onViewCreated and are read later by the setup helpers and the back
     * button handler.
     */
    val checkYourEmailViewModel: CheckYourEmailViewModel by viewModel()

    companion object {

        @JvmStatic
        private val ArgTitleResId = "title_resource_id"

        @JvmStatic
        private val ArgEmail = "email"

        @JvmStatic
        private val ArgTryAgain = "try_again"

        @JvmStatic
        private val ArgBackToLogin = "back_to_login"

        @JvmStatic
        private val Tag = "CheckYourEmailFragment"
        // Exposes the private Tag constant to callers outside the class.
        val tag: String
            get() {
                return CheckYourEmailFragment.Tag
            }

        @JvmStatic
        private val DefaultTitleResId = R.string.check_your_email

        // titleResId defaults to the check_your_email string and backToLogin defaults to true. All
        // four values go into the arguments bundle, so they are restored whenever the fragment is
        // recreated.
        fun newInstance(
            email: String,
            tryAgain: Boolean,
            titleResId: Int = DefaultTitleResId,
            backToLogin: Boolean = true
        ): CheckYourEmailFragment {
            val args = Bundle()
            args.putString(ArgEmail, email)
            args.putBoolean(ArgTryAgain, tryAgain)
            args.putInt(ArgTitleResId, titleResId)
            args.putBoolean(ArgBackToLogin, backToLogin)
            val fragment = CheckYourEmailFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The elvis throw fires only when arguments is null, for example when the fragment was
        // created without newInstance, because getBoolean returns false for a missing key.
        checkYourEmailViewModel.backToLogin = arguments?.getBoolean(ArgBackToLogin)
            ?: throw NewInstanceFragmentException()
        // getString returns null for a missing key, so a missing email also throws.
        checkYourEmailViewModel.email = arguments?.getString(ArgEmail)
            ?: throw NewInstanceFragmentException()
        checkYourEmailViewModel.tryAgain = arguments?.getBoolean(ArgTryAgain)
            ?: throw NewInstanceFragmentException()
        // getInt returns 0 for a missing key, so in that case the throw fires only when arguments
        // is null.
        setupTitle(arguments?.getInt(ArgTitleResId) ?: throw NewInstanceFragmentException())
        setupEmailSentText()
        setupEmailNoticeInstructions()
        setupBackToButton()
        addViewListeners()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the tick animation replays each time the user comes back
        // to this screen, for example from the email app.
        val animationView = view!!.findViewById<LottieAnimationView>(R.id.tickAnimationView)
        animationView.playAnimation()
    }

    private fun addViewListeners() {
        val openEmailButton = view!!.findViewById<Button>(R.id.openEmailButton)
        openEmailButton.setOnClickListener {
            // activity is null once the fragment is detached, and in that case the click does
            // nothing.
            activity?.let { coordinator.openEmailApp(it) }
        }

        val backToButton = view!!.findViewById<Button>(R.id.backToButton)
        backToButton.setOnClickListener {
            activity?.let {
                // Reads the flag copied from arguments: true, the newInstance default, goes back
                // to login, and false goes back to landing.
                if (checkYourEmailViewModel.backToLogin) {
                    coordinator.backToLogin(it)
                } else {
                    coordinator.backToLanding(it)
                }
            }
        }
    }

    private fun setupTitle(titleResId: Int) {
        val titleTextView = view!!.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = getString(titleResId)
    }

    private fun setupEmailSentText() {
        val emailSentTextView = view!!.findViewById<TextView>(R.id.emailSentTextView)
        emailSentTextView.text = checkYourEmailViewModel.emailSentText()
    }

    private fun setupEmailNoticeInstructions() {
        view!!.findViewById<TextView>(R.id.emailNoticeInstructionsView).text =
            checkYourEmailViewModel.emailNoticeInstructionsText()
        // Links are clickable only in the contact-us variant, that is, when tryAgain is false.
        view!!.findViewById<TextView>(R.id.emailNoticeInstructionsView)
            .setLinksClickable(!checkYourEmailViewModel.tryAgain)
        view!!.findViewById<TextView>(R.id.emailNoticeInstructionsView)
            .setLinkTextColor(
                ContextCompat.getColor(
                    view!!.findViewById<TextView>(R.id.emailNoticeInstructionsView).context,
                    R.color.linkBlue
                )
            )
    }

    private fun setupBackToButton() {
        val backToButton = view!!.findViewById<Button>(R.id.backToButton)
        // The label is always the back-to-login string, whatever the value of backToLogin.
        backToButton.text = getString(R.string.back_to_login)
    }

    override fun shouldNavigateTo(): Boolean {
        return false
    }

}
