/*
 * Shows a help screen whose two buttons both dial the customer-services number through the
 * coordinator. The CallUsType given to newInstance is read back from the arguments in onCreate,
 * and on each resume it picks which analytics screen, if any, is tracked. The title setup,
 * underlining and listener wiring all run in onViewCreated, once the inflated view exists.
 */
package com.solmenix.cxr.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.business.analytics.Screen
import com.solmenix.cxr.utils.SolmenixButton
import com.solmenix.cxr.utils.NewInstanceFragmentException
import com.solmenix.cxr.utils.underlineText
import org.koin.android.ext.android.inject

/**
 * This Fragment provides a button with the phone number on it so the user can call customer services.
 */
class CallUsFragment : Fragment() {
    private val coordinator: MainCoordinator by inject()
    private val analytics: AppAnalytics by inject()
    private lateinit var callUs: CallUsType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the fragment was made without newInstance or the argument is missing, so
        // callUs is always set before onResume reads it.
        callUs = (arguments?.getSerializable(ARG_CALL_US_TYPE) as? CallUsType) ?: throw NewInstanceFragmentException()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_call_us, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTitle()
        requireView().findViewById<Button>(R.id.phoneNumberButton).underlineText()
        addViewListeners()
    }

    override fun onResume() {
        super.onResume()
        // INVALID_DATE falls to the else branch, so no screen is tracked for it.
        when (callUs) {
            CallUsType.EMAIL_REMINDER -> analytics.trackScreen(screen = Screen.EMAIL_REMINDER_CALL_US, activity = activity)
            CallUsType.FORGOTTEN_EMAIL -> analytics.trackScreen(screen = Screen.FORGOTTEN_EMAIL_CALL_US, activity = activity)
            else -> {} // Don't do anything
        }
    }

    private fun setupTitle() {
        view?.findViewById<TextView>(R.id.titleTextView)?.setText(R.string.need_help)
    }

    private fun addViewListeners() {
        // Both buttons share one handler, so tapping the number itself also places the call.
        requireView().findViewById<SolmenixButton>(R.id.callButton).setOnClickListener {
            onPhoneNumberClicked()
        }

        requireView().findViewById<Button>(R.id.phoneNumberButton).setOnClickListener {
            onPhoneNumberClicked()
        }
    }

    private fun onPhoneNumberClicked() {
        // Does nothing while the fragment is detached, since both the number string and the call
        // need the activity.
        getActivity()?.let {
            val phoneNumber = it.getString(R.string.solmenix_contact_phone_number)
            coordinator.callCustomerServices(phoneNumber = phoneNumber, activity = it)
        }
    }

    companion object {
        val TAG: String = "CallUsFragment"
        private const val ARG_CALL_US_TYPE = "call_us_type"

        /**
         * Keeps callUs in the fragment arguments, so the type is still there when the system
         * recreates the fragment.
         */
        fun newInstance(callUs: CallUsType): CallUsFragment = CallUsFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_CALL_US_TYPE, callUs)
            }
        }
    }
}
