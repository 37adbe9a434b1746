/*
 * Shows a dialog with a title, a message, one or two buttons and an optional header holding a
 * Lottie animation or an image. Each newInstance factory packs its values into the arguments
 * Bundle, and onCreate reads them back into fields. onViewCreated then binds the text and buttons
 * and calls setupHeader, and onResume sizes the window and starts the header animation. Button
 * clicks, pause and dismiss are passed to a listener, which is set directly on the instance rather
 * than stored in the Bundle.
 */
package com.solmenix.cxr.utils

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannedString
import android.text.method.ScrollingMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.solmenix.cxr.R

class SolmenixDialog : DialogFragment() {
    data class DialogValues(
        val title: Int,
        val message: Int,
        val usesAutoLinks: Boolean = false,
        val primaryCTA: Int? = null,
        val secondaryCTA: Int? = null,
        val lottieResId: Int = 0,
        val loopLottieAnim: Boolean = false,
        val imageResId: Int = 0
    )

    /**
     * Every method has a default, so implementers override only what they need. Overriding a click
     * method without calling dismiss leaves the dialog open.
     */
    interface SolmenixDialogListener {
        fun onPrimaryClicked(dialog: SolmenixDialog) {
            dialog.dismiss()
        }

        fun onSecondaryClicked(dialog: SolmenixDialog) {
            dialog.dismiss()
        }

        fun onPaused(dialog: SolmenixDialog) {}

        fun onDismissed(dialog: SolmenixDialog) {}
    }

    companion object {
        /**
         * Builds a dialog whose message is plain text. A null message is stored as null and
         * becomes an empty string in onCreate. The secondary label is stored only when non-null,
         * so reading it back gives null and the secondary button is hidden.
         */
        fun newInstance(
            title: String,
            message: String?,
            useAutoLinks: Boolean = false,
            primaryCTA: String,
            secondaryCTA: String? = null,
            lottieResId: Int = 0,
            loopLottieAnim: Boolean = false,
            imageResId: Int = 0,
            listener: SolmenixDialogListener
        ): SolmenixDialog {
            val dialog = SolmenixDialog()
            dialog.listener = listener
            dialog.arguments = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_MESSAGE, message)
                putString(EXTRA_PRIMARY_CTA, primaryCTA)
                secondaryCTA?.let { putString(EXTRA_SECONDARY_CTA, it) }
                putInt(EXTRA_LOTTIE_RESOURCE_ID, lottieResId)
                putInt(EXTRA_IMAGE_RESOURCE_ID, imageResId)
                putBoolean(EXTRA_LOOP_LOTTIE_ANIM, loopLottieAnim)
                putBoolean(EXTRA_USE_AUTO_LINKS, useAutoLinks)
            }

            return dialog
        }

        /**
         * Spanned-message variant: putCharSequence keeps the spans. No auto-link key is written,
         * so useAutoLinks always reads back as false for dialogs built here.
         */
        fun newInstance(
            title: String,
            message: SpannedString,
            primaryCTA: String,
            secondaryCTA: String? = null,
            lottieResId: Int = 0,
            loopLottieAnim: Boolean = false,
            imageResId: Int = 0,
            listener: SolmenixDialogListener
        ): SolmenixDialog {
            val dialog = SolmenixDialog()
            dialog.listener = listener
            dialog.arguments = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putCharSequence(EXTRA_SPANNABLE_MESSAGE, message)
                putString(EXTRA_PRIMARY_CTA, primaryCTA)
                secondaryCTA?.let { putString(EXTRA_SECONDARY_CTA, it) }
                putInt(EXTRA_LOTTIE_RESOURCE_ID, lottieResId)
                putInt(EXTRA_IMAGE_RESOURCE_ID, imageResId)
                putBoolean(EXTRA_LOOP_LOTTIE_ANIM, loopLottieAnim)
            }

            return dialog
        }

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_SPANNABLE_MESSAGE = "spannableMessage"
        private const val EXTRA_PRIMARY_CTA = "primaryCTA"
        private const val EXTRA_SECONDARY_CTA = "secondaryCTA"
        private const val EXTRA_LOTTIE_RESOURCE_ID = "lottieResourceId"
        private const val EXTRA_LOOP_LOTTIE_ANIM = "loopLottieAnim"
        private const val EXTRA_USE_AUTO_LINKS = "autoLinks"
        private const val EXTRA_IMAGE_RESOURCE_ID = "imageResourceId"

        /**
         * Anyone can read this value, but only the companion can change it, and nothing shown
         * reassigns it.
         */
        var tag: String = "SolmenixDialog"
            private set
    }

    private var listener: SolmenixDialogListener? = null
    private lateinit var title: String
    private lateinit var message: String
    private var spannableMessage: SpannedString? = null
    private lateinit var primaryCTA: String
    private var secondaryCTA: String? = null
    private var lottieResId: Int = 0
    private var loopLottieAnim: Boolean = false
    private var imageResId: Int = 0
    private var useAutoLinks: Boolean = false

    /**
     * Reads every argument back with fallbacks. If arguments are missing, the strings become
     * empty, the ids become 0 and the flags become false, which means no header and no secondary
     * button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(EXTRA_TITLE).orEmpty()
        message = arguments?.getString(EXTRA_MESSAGE).orEmpty()
        // The safe cast yields null for any stored value that is not a SpannedString, and
        // onViewCreated then falls back to the plain message.
        spannableMessage = arguments?.getCharSequence(EXTRA_SPANNABLE_MESSAGE) as? SpannedString
        primaryCTA = arguments?.getString(EXTRA_PRIMARY_CTA).orEmpty()
        secondaryCTA = arguments?.getString(EXTRA_SECONDARY_CTA)
        lottieResId = arguments?.getInt(EXTRA_LOTTIE_RESOURCE_ID) ?: 0
        loopLottieAnim = arguments?.getBoolean(EXTRA_LOOP_LOTTIE_ANIM) ?: false
        imageResId = arguments?.getInt(EXTRA_IMAGE_RESOURCE_ID) ?: 0
        useAutoLinks = arguments?.getBoolean(EXTRA_USE_AUTO_LINKS) ?: false
    }

    /**
     * The no-title feature must be requested before the dialog gets its content, which is why it
     * is set here. The transparent background lets the inflated layout supply the visible shape.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.solmenix_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleView = requireView().findViewById(R.id.titleTextView) as AppCompatTextView
        titleView.text = title

        setupHeader()

        var detailView = requireView().findViewById(R.id.detailTextView) as TextView
        // A spanned message takes precedence, and the plain message is used only when no spanned
        // one was passed.
        spannableMessage?.let {
            detailView.text = it
        } ?: kotlin.run {
            detailView.text = message
        }

        detailView.apply {
            if (useAutoLinks) {
                // This runs after the text is set, because addLinks scans whatever text the view
                // currently holds. Only email addresses and phone numbers become links.
                Linkify.addLinks(this, Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
                this@SolmenixDialog.context?.let { setLinkTextColor(ContextCompat.getColor(it, R.color.linkBlue)) }
            }
        }

        val primaryButton = requireView().findViewById(R.id.primaryButton) as SolmenixButton
        primaryButton.setText(primaryCTA)

        val secondaryButton = requireView().findViewById(R.id.secondaryButton) as Button
        // With a secondary label the button is shown. Without one it is removed and the primary
        // button gets a bottom padding instead. setPadding replaces all four values, so the
        // primary's left, top and right padding become 0.
        secondaryCTA?.let {
            secondaryButton.text = it
            secondaryButton.visibility = View.VISIBLE
        } ?: kotlin.run {
            secondaryButton.visibility = View.GONE

            val bottomPadding = context?.resources?.getDimensionPixelSize(R.dimen.dialog_single_button_padding_bottom) ?: 0
            primaryButton.setPadding(0, 0, 0, bottomPadding)
        }

        // With no listener set, the clicks do nothing and the dialog stays open.
        primaryButton.setOnClickListener {
            listener?.onPrimaryClicked(this)
        }

        secondaryButton.setOnClickListener {
            listener?.onSecondaryClicked(this)
        }

        // Lets a message longer than the view's height scroll inside the text view.
        detailView.movementMethod = ScrollingMovementMethod()
    }

    /**
     * The window width comes from the dimension resource and falls back to 0 when there is no
     * context. The animation is restarted on every resume, not just the first one.
     */
    override fun onResume() {
        super.onResume()

        // Set the dialog width from the dimension resource
        dialog?.window?.setLayout(
            context?.resources?.getDimensionPixelSize(R.dimen.dialog_width) ?: 0,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Kick off the header animation
        requireView().findViewById<LottieAnimationView>(R.id.headerLottieAnimationView)?.playAnimation()
    }

    override fun onPause() {
        super.onPause()
        // Forwarded on each pause, including the one that occurs just before a dismiss.
        listener?.onPaused(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The base call runs first, so the fragment's own dismissal handling finishes before the
        // listener is told.
        listener?.onDismissed(this)
    }

    /**
     * requireView throws when there is no view, so this must be called between onViewCreated and
     * the view's destruction.
     */
    fun showLoading(showLoading: Boolean) {
        val primaryButton = requireView().findViewById(R.id.primaryButton) as SolmenixButton?
        if (showLoading) {
            primaryButton?.showLoading()
        } else {
            primaryButton?.hideLoading()
        }
    }

    /**
     * Chooses between the two header forms. When both ids are set, the Lottie animation wins: with
     * lottieResId 5 and imageResId 7, only the animation is shown and the image view is left
     * untouched. The chosen view is made visible along with the header container, and the content
     * container and title get the top margins meant for a dialog with a header.
     */
    private fun setupHeader() {
        if (isHeaderRequired()) {
            // Show image or Lottie animation
            if (lottieResId > 0) {
                val headerLottieAnimationView = requireView().findViewById(R.id.headerLottieAnimationView) as LottieAnimationView

                // loop the animation if required
                if (loopLottieAnim) {
                    // Without the loop flag, the animation keeps its default repeat settings.
                    headerLottieAnimationView.repeatCount = ValueAnimator.INFINITE
                    headerLottieAnimationView.repeatMode = ValueAnimator.RESTART
                }

                // set and show the animation
                headerLottieAnimationView.setAnimation(lottieResId)
                headerLottieAnimationView.visibility = View.VISIBLE
            } else {
                val headerImageView = requireView().findViewById(R.id.headerImageView) as ImageView
                // This branch is reached only when imageResId is positive, because
                // isHeaderRequired is true and lottieResId is not.
                val headerImage = context?.getDrawable(imageResId)

                // set and show the image
                headerImageView.setImageDrawable(headerImage)

                headerImageView.visibility = View.VISIBLE
            }

            // Update margins of the title txt + content container
            val constraintLayout = requireView().findViewById(R.id.contentContainer) as ConstraintLayout
            val constraintParams = constraintLayout.layoutParams as ConstraintLayout.LayoutParams
            // setMargins changes the existing params object in place, and the layout runs after
            // onViewCreated, so the new margin takes effect. Without a context, the current top
            // margin is kept.
            val margin = context?.resources?.getDimensionPixelSize(R.dimen.dialog_with_header_content_container_margin_top) ?: constraintParams.topMargin
            constraintParams.setMargins(
                constraintParams.marginStart,
                margin,
                constraintParams.marginEnd,
                constraintParams.bottomMargin
            )

            val title = requireView().findViewById(R.id.titleTextView) as AppCompatTextView
            val titleParams = title.layoutParams as ConstraintLayout.LayoutParams
            val titleMargin = context?.resources?.getDimensionPixelSize(R.dimen.dialog_with_header_title_margin_top) ?: titleParams.topMargin
            titleParams.setMargins(
                titleParams.marginStart,
                titleMargin,
                titleParams.marginEnd,
                titleParams.bottomMargin
            )

            val imageHeader = requireView().findViewById(R.id.headerContainer) as RelativeLayout
            imageHeader.visibility = View.VISIBLE
        } else {
            // hide header + clear the content container's top padding
            val imageHeader = requireView().findViewById(R.id.headerContainer) as RelativeLayout
            // Without a header, the container is removed and the content container's top padding
            // is set to 0. Left, right and bottom padding stay unchanged.
            imageHeader.visibility = View.GONE

            val constraintLayout = requireView().findViewById(R.id.contentContainer) as ConstraintLayout
            constraintLayout.setPadding(constraintLayout.paddingLeft, 0, constraintLayout.paddingRight, constraintLayout.paddingBottom)
        }
    }

    /**
     * Treats only positive ids as present, so the default 0 means no header.
     */
    private fun isHeaderRequired() = lottieResId > 0 || imageResId > 0
}
