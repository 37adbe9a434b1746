/*
 * Shows a form for adding a contact number, or editing one that already exists. newInstance packs
 * the allowed number types and an optional existing number into the fragment arguments.
 * onViewCreated reads them back, seeds the view model, and fills the text input and the type
 * dropdown. After that, a text watcher and the dropdown's click listener keep the view model's
 * number and selectedType current, and the save and remove buttons call into the view model.
 * observeViewModel turns isUpdating into the button's loading state and input lock, and turns
 * updateFinished into a result dialog.
 */
package com.solmenix.cxr.yourprofile.contactnumber

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.NumberType
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.showSolmenixDialog
import kotlinx.android.synthetic.main.fragment_add_contact_number.view.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ChangeContactNumberFragment : Fragment() {

    internal val changeContactNumberViewModel by lazy {
        getViewModel<ChangeContactNumberViewModel>()
    }

    private var numberTypes: List<NumberType> = emptyList()
    private var numberTypeContainers: List<NumberTypeContainer> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_contact_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val numberTypeNames = arguments?.getStringArray(ArgNumberTypes)
        numberTypes = if (numberTypeNames != null) {
            // Every stored name must match a NumberType constant, because first throws when
            // nothing matches.
            numberTypeNames.map { name -> NumberType.values().first { it.name == name } }
        } else NumberType.values().asList()

        val number = arguments?.getString(ArgNumber)
        val type = arguments?.getSerializable(ArgNumberType) as? NumberType
        // A passed type must be one of the allowed types, since indexOf yields -1 for a missing
        // one. With no type, the first allowed type is preselected.
        val typeIndex = if (type != null) numberTypes.indexOf(type) else 0

        // A null number means add mode: editingType stays null, the remove button is hidden and
        // the default title is kept.
        changeContactNumberViewModel.editingType = type
        changeContactNumberViewModel.number = number ?: ""
        changeContactNumberViewModel.selectedType = numberTypes[typeIndex]

        requireView().numberTextInput.setText(number ?: "")
        requireView().removeButton.visibility = if (number != null) View.VISIBLE else View.GONE

        context?.let { ctx ->
            numberTypeContainers = numberTypes.map {
                // ArrayAdapter shows each item's toString, so this wrapper pairs the localized
                // label with its NumberType. The click listener can then read the type back.
                object : NumberTypeContainer {
                    override val type = it
                    override fun toString() = ctx.getString(it.resId)
                }
            }
            val typeDropdownAdapter =
                ArrayAdapter<NumberTypeContainer>(
                    ctx,
                    android.R.layout.simple_spinner_dropdown_item,
                    numberTypeContainers
                )
            requireView().typeDropDownTextView.setAdapter(typeDropdownAdapter)
            // Passing false sets the text without filtering the dropdown list. With no passed
            // type, typeIndex 0 shows the first container's label.
            requireView().typeDropDownTextView.setText(typeDropdownAdapter.getItem(typeIndex).toString(), false)
            if (number != null) {
                requireView().titleBar.setTitle(ctx.getString(R.string.edit_contact_number))
            }
        }

        setViewListeners()
        observeViewModel()
    }

    private fun setViewListeners() {
        requireView().saveNumberButton.setOnClickListener {
            changeContactNumberViewModel.addContactNumber()
        }
        requireView().removeButton.setOnClickListener {
            this.showSolmenixDialog(
                title = getString(R.string.are_you_sure),
                message = getString(R.string.remove_number_message, arguments?.getString(
                    ArgNumber)),
                primaryCTA = getString(R.string.remove),
                secondaryCTA = getString(R.string.cancel),
                listener = object : SolmenixDialog.SolmenixDialogListener {
                    override fun onPrimaryClicked(dialog: SolmenixDialog) {
                        changeContactNumberViewModel.removeNumber()
                    }
                }
            )
        }
        requireView().numberTextInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(changedText: Editable?) {
                changeContactNumberViewModel.number = changedText.toString()
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        // position indexes numberTypeContainers, which is the same list and order the adapter was
        // built from.
        requireView().typeDropDownTextView.setOnItemClickListener { _, _, position, _ ->
            changeContactNumberViewModel.selectedType = numberTypeContainers[position].type
        }
    }

    private fun observeViewModel() {
        // The number input is disabled while an update runs, so the text cannot change until
        // isUpdating turns false.
        changeContactNumberViewModel.isUpdating.observe(viewLifecycleOwner, Observer {
            if (it) {
                requireView().saveNumberButton.showLoading()
            } else {
                requireView().saveNumberButton.hideLoading()
            }
            requireView().numberTextInput.isEnabled = !it
        })
        changeContactNumberViewModel.updateFinished.observe(viewLifecycleOwner,
            Observer { error ->
                if (error != null) {
                    // A null error means success. The status "invalid-number" gets the incomplete
                    // dialog, and every other status gets the generic failure dialog.
                    when (error.status) {
                        "invalid-number" -> showSolmenixDialog(Dialogs.INCOMPLETE.values)
                        else -> showSolmenixDialog(Dialogs.FAILURE.values)
                    }
                } else {
                    showSolmenixDialog(Dialogs.SUCCESS.values)

                    // After the success dialog is shown, the back stack is popped to leave this
                    // screen.
                    activity?.let { it.supportFragmentManager.popBackStack() }
                }
            })
    }

    /**
     * Fixed dialog contents: a title, a message and an animation resource for each outcome that
     * observeViewModel reports.
     */
    enum class Dialogs(val values: SolmenixDialog.DialogValues) {
        SUCCESS(
            SolmenixDialog.DialogValues(
                title = R.string.contact_number_change_success_title,
                message = R.string.contact_number_change_success_message,
                lottieResId = R.raw.popup_tick
            )
        ),
        FAILURE(
            SolmenixDialog.DialogValues(
                title = R.string.generic_error_title,
                message = R.string.contact_number_change_error,
                lottieResId = R.raw.lottie_popup_error
            )
        ),
        INCOMPLETE(
            SolmenixDialog.DialogValues(
                title = R.string.topup_uh_oh,
                message = R.string.contact_number_incomplete,
                lottieResId = R.raw.lottie_popup_error
            )
        ),
    }

    /**
     * Used by the dropdown wrapper items so that a clicked position can be mapped back to its
     * NumberType.
     */
    interface NumberTypeContainer {
        val type: NumberType
    }

    companion object {
        const val Tag = "AddContactNumberFragment"

        private const val ArgNumber = "ArgNumber"
        private const val ArgNumberType = "ArgNumberType"
        private const val ArgNumberTypes = "ArgNumberTypes"

        /**
         * Types are stored by name as a string array. The optional pair stores the type as
         * Serializable and the number as a string, and its presence puts the screen in edit mode.
         */
        fun newInstance(
            types: List<NumberType>,
            number: Pair<NumberType, String>? = null
        ): ChangeContactNumberFragment = ChangeContactNumberFragment().also {
            it.arguments = Bundle().apply {
                putStringArray(ArgNumberTypes, types.map { type->
                    type.name }.toTypedArray())
                if (number != null) {
                    putSerializable(ArgNumberType, number.first)
                    putString(ArgNumber, number.second)
                }
            }
        }
    }
}
