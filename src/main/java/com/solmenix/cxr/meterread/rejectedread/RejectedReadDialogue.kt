/*
 * Shows a dialog that explains why one or more meter reads were rejected and offers follow-up
 * actions. A caller builds an instance with the rejected reads, then calls newInstance on it to
 * get a second instance that carries the listener and an arguments bundle. The dialog kind comes
 * from the first read's error type. onCreateDialog restores the kind from the bundle, and
 * onViewCreated fills the title, the message and the button labels and handlers from it. Every
 * button click is passed back to the listener with this dialog.
 */
package com.solmenix.cxr.meterread.rejectedread

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment

import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterRegister
import com.solmenix.cxr.network.model.ReadError
import com.solmenix.cxr.utils.boldenSubstring

/**
 * Each Triple holds a register, the value read for it and the error returned for that read. The
 * list defaults to empty, but getType needs at least one entry.
 */
class RejectedReadDialogue(private val rejectedReads: List<Triple<MeterRegister, Float, ReadError>> = emptyList()) :
    DialogFragment() {

    /**
     * Every callback has an empty default body, so a listener overrides only the events it
     * handles.
     */
    interface RejectReadListener {
        fun onReadingCorrectClicked(
            dialog: RejectedReadDialogue,
            reason: String?
        ) {
        }

        fun onCancel(dialog: RejectedReadDialogue) {}
        fun onPaused(dialog: RejectedReadDialogue) {}
        fun onContactUs(dialog: RejectedReadDialogue) {}
        fun onSubmitDifferentReadClicked(
            dialog: RejectedReadDialogue,
            rejectedReads: List<Triple<MeterRegister, Float, ReadError>>,
            reason: String?,
        ) {
        }

        fun onSendMessageClicked(dialog: RejectedReadDialogue) {}
    }

    data class DialogValues(
        val rejectedReads: List<Triple<MeterRegister, Float, ReadError>>
    )

    /**
     * Each label is a string resource id, resolved against the context in setButtons.
     */
    enum class Buttons(val label: Int) {
        READING_CORRECT(R.string.zero_con_button_reading_correct),
        DIFFERENT_READING(R.string.zero_con_button_submit_different_reading),
        TRY_AGAIN(R.string.try_again),
        CANCEL(R.string.cancel),
        CONTACT_US(R.string.help_contact_us)
    }

    /**
     * Each messageId is a format string that receives the rejected values as one comma-separated
     * argument, built in getMessage.
     */
    enum class DialogueTypes(val titleId: Int, val messageId: Int) {
        DUPLICATE_READ_DATE(
            R.string.reading_invalid_read,
            R.string.duplicate_date_reading
        ),
        SAME_AS_LAST_ACCEPTED(R.string.zero_con_reading_is_same_as_previous, R.string.zero_con_message_single_same),
        LOWER_THAN_PREVIOUS(
            R.string.lower_than_previous_reading,
            R.string.lower_than_previous_reading_single
        ),
        GENERIC_READING_ERROR(R.string.reading_invalid_read, R.string.zero_con_reading_submission_error)

    }


    /**
     * Only newInstance sets the listener, and it is not saved in the arguments, so a recreated
     * dialog has none.
     */
    private var listener: RejectReadListener? = null
    private var type: DialogueTypes? = null
    private var message: String? = null
    private var errorType: String? = null

    /**
     * The returned instance shares this instance's reads. Because the listener is set directly and
     * is not in the arguments, this call must come before the dialog is shown.
     */
    fun newInstance(listener: RejectReadListener): RejectedReadDialogue {
        return RejectedReadDialogue(rejectedReads).apply {
            this.listener = listener
            val args = Bundle()
            // Type and message are resolved on the attached instance, which has a context
            val rejectDialogueType = this@RejectedReadDialogue.getType(rejectedReads)
            args.putString(EXTRA_MESSAGE, this@RejectedReadDialogue.getMessage(rejectedReads, rejectDialogueType))
            args.putString(EXTRA_TYPE, rejectDialogueType.name)
            // ERROR_TYPE stores the same enum name as EXTRA_TYPE, and onViewCreated branches on
            // it.
            args.putString(ERROR_TYPE, rejectDialogueType.name)
            arguments = args
        }
    }

    /**
     * Needs a non-empty list, because first() throws on an empty one. Only the first read's error
     * decides the kind, and any unmatched type falls through to GENERIC_READING_ERROR, for example
     * "LowerConsumptionThanPreviousReadError" gives LOWER_THAN_PREVIOUS.
     */
    private fun getType(rejectedReads: List<Triple<MeterRegister, Float, ReadError>>) : DialogueTypes {
            when (rejectedReads.first().third.type) {
            "ReadIsDuplicateError" -> {
                return DialogueTypes.DUPLICATE_READ_DATE
            }
            "ReadValueSameAsLastAcceptedReadError" -> {
                return DialogueTypes.SAME_AS_LAST_ACCEPTED
            }
            "LowerConsumptionThanPreviousReadError" -> {
                return DialogueTypes.LOWER_THAN_PREVIOUS
            }
        }
        return DialogueTypes.GENERIC_READING_ERROR
    }

    /**
     * Each value is truncated to an Int before joining, so reads of 123.7 and 45.2 give "123,45".
     * Without a context the result is an empty string.
     */
    private fun getMessage(rejectedReads: List<Triple<MeterRegister, Float, ReadError>>, types: DialogueTypes): String {
        return context?.getString(
            types.messageId,
            rejectedReads.joinToString(",") { it.second.toInt().toString() }
        ) ?: ""
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        // valueOf throws for any name outside the enum, including the empty fallback, so the
        // arguments must come from newInstance.
        type = DialogueTypes.valueOf(arguments?.getString(EXTRA_TYPE) ?: "")
        message = arguments?.getString(EXTRA_MESSAGE) ?: ""
        errorType = arguments?.getString(ERROR_TYPE) ?: ""
        // A dialogue that the system restores has lost its reads and listener, so it closes; the
        // readings screen shows it again from the error it still holds.
        if (listener == null) dismiss()
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.rejected_meter_dialog, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )
        // With no type, the view keeps its layout defaults and no click handlers are set.
        val types = type ?: return
        requireView().findViewById<AppCompatTextView>(R.id.titleTextView).text = getText(types.titleId)
        // The message is rebuilt from rejectedReads with the current context, not taken from the
        // stored message field.
        requireView().findViewById<TextView>(R.id.detailTextView).text = getMessage(rejectedReads, types)
            // Bolds the phrase only when the rendered detail text contains it exactly.
            listOf("is the same as the previous read").firstOrNull { stringToBolden ->
                requireView().findViewById<TextView>(R.id.detailTextView).text.contains(stringToBolden)
            }?.let { requireView().findViewById<TextView>(R.id.detailTextView).boldenSubstring(it) }


        // SAME_AS_LAST_ACCEPTED and LOWER_THAN_PREVIOUS get the same two buttons and differ only
        // in the reason string sent to the listener.
        if (errorType == DialogueTypes.SAME_AS_LAST_ACCEPTED.name) {

            when (rejectedReads) {

                else -> {
                    setButtons(Buttons.READING_CORRECT, Buttons.DIFFERENT_READING)

                    requireView().findViewById<Button>(R.id.primaryButton).setOnClickListener {
                        listener?.onReadingCorrectClicked(
                            this,
                            "SAME_AS_LAST_ACCEPTED"
                        )
                    }
                    requireView().findViewById<Button>(R.id.secondaryButton).setOnClickListener {
                        listener?.onSubmitDifferentReadClicked(
                            this,
                            rejectedReads,
                            "SAME_AS_LAST_ACCEPTED"
                        )
                    }
                }
            }
        } else if (errorType == DialogueTypes.LOWER_THAN_PREVIOUS.name) {
            setButtons(Buttons.READING_CORRECT, Buttons.DIFFERENT_READING)

            requireView().findViewById<Button>(R.id.primaryButton).setOnClickListener {
                listener?.onReadingCorrectClicked(
                    this,
                    "LOWER_THAN_PREVIOUS"
                )
            }
            requireView().findViewById<Button>(R.id.secondaryButton).setOnClickListener {
                listener?.onSubmitDifferentReadClicked(
                    this,
                    rejectedReads,
                    "LOWER_THAN_PREVIOUS"
                )
            }

        } else  {
            // DUPLICATE_READ_DATE and GENERIC_READING_ERROR end up here. Try again reuses the
            // different-read callback with a null reason, which tells it apart from the two
            // branches above.
            setButtons(Buttons.TRY_AGAIN, Buttons.CONTACT_US)
            requireView().findViewById<Button>(R.id.primaryButton).setOnClickListener {
                listener?.onSubmitDifferentReadClicked(
                    this,
                    rejectedReads,
                    null
                )
            }
            requireView().findViewById<Button>(R.id.secondaryButton).setOnClickListener {
                listener?.onContactUs(this)
            }
        }

        // The third button cancels in every branch, and setButtons always labels it CANCEL.
        requireView().findViewById<Button>(R.id.thirdButton).setOnClickListener {
            listener?.onCancel(this)
        }
    }

    /**
     * Uses requireView, so it may run only once the view exists, as it does from onViewCreated.
     */
    private fun setButtons(
        primary: Buttons,
        secondary: Buttons,
    ) {
        requireView().findViewById<Button>(R.id.primaryButton).text =
            context?.getString(primary.label)
        requireView().findViewById<Button>(R.id.secondaryButton).text =
            context?.getString(secondary.label)
        requireView().findViewById<Button>(R.id.thirdButton).text =
            context?.getString(Buttons.CANCEL.label)
    }

    companion object {
        const val Tag = "RejectedReadDialogue"
        /**
         * These keys link the bundle written by newInstance to the reads in onCreateDialog.
         * Changing one means changing both sides.
         */
        private const val EXTRA_TYPE = "extraType"
        private const val EXTRA_MESSAGE = "message"
        private const val ERROR_TYPE = "errorType"


    }
}
