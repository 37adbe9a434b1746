/*
 * A compound view that wraps an inflated button and a looping spinner, swapping the button's label
 * for the spinner while work is in progress. isLoading and originalButtonText are shared between
 * setText, setEnabled, showLoading and hideLoading. Text or enabled changes made during loading
 * are stored or ignored, and hideLoading puts back the saved label.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.solmenix.cxr.R

abstract class SolmenixLoadingButton constructor(
    resource: Int, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var lottieSpinnerView: LottieAnimationView
    var button: Button
    private var originalButtonText: String? = ""
    private var isLoading: Boolean = false

    init {
        // The subclass's layout must contain both IDs looked up below, or findViewById fails.
        inflate(context, resource, this)
        lottieSpinnerView = findViewById(R.id.lottieSpinnerView)
        button = findViewById(com.solmenix.onlineaccount.R.id.button)
        lottieSpinnerView.apply {
            repeatCount = LottieDrawable.INFINITE
            repeatMode = LottieDrawable.RESTART
        }
        // This runs after the views are found, because setText writes to button.
        applyAttributes(attrs, context)
    }

    /**
     * Listeners go to the inner button, so clicks on the wrapper itself have no handler.
     */
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        button.setOnClickListener(onClickListener)
    }

    fun setText(text: String?) {
        originalButtonText = text
        if (!isLoading) {
            button.text = text
        }
    }

    override fun isEnabled(): Boolean = button.isEnabled

    override fun setEnabled(enabled: Boolean) {
        if (!isLoading) {
            button.isEnabled = enabled
        }
    }

    /**
     * isEnabled is set to false before isLoading becomes true, because setEnabled ignores calls
     * once loading has begun.
     */
    open fun showLoading() {
        originalButtonText = button.text.toString()
        isEnabled = false
        isLoading = true
        button.text = ""
        lottieSpinnerView.visibility = View.VISIBLE
        lottieSpinnerView.playAnimation()
    }

    /**
     * If enableButton is false, the button stays disabled after loading ends.
     */
    open fun hideLoading(enableButton: Boolean = true) {
        if (enableButton) {
            button.isEnabled = true
        }
        button.text = originalButtonText
        // INVISIBLE keeps the spinner's space, so the layout does not shift between states.
        lottieSpinnerView.visibility = View.INVISIBLE
        lottieSpinnerView.playAnimation()
        isLoading = false
    }

    private fun applyAttributes(attrs: AttributeSet?, context: Context) {
        val attributes: TypedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.SolmenixButton, 0, 0
        )
        try {
            // Indices are positions within the SolmenixButton styleable. A missing enabled
            // attribute defaults to true.
            setText(attributes.getString(1))
            button.isEnabled = attributes.getBoolean(0, true)
        } finally {
            attributes.recycle()
        }
    }
}
