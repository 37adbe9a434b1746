package com.solmenix.cxr.smartpayg.topup

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.hideKeyboard

/**
 * View intended to be displayed above keyboard when an input screen is being edited. It presents
 * a horizontal-scrolling view of possible amounts that may be input. Selection of one of the
 * options notifies the listener and dismisses the keyboard.
 *
 * Note: the view is initially hidden; it should only be displayed when the respective EditText has
 * received focus.
 *
 * @param rootView view to which to attach self
 * @param inputView view to which to match the visible state of self
 * @param listener to receive selected amount
 */
class TopupAmountsView private constructor(rootView: ViewGroup, private val inputView: EditText, private val listener: TopupViewListener) : HorizontalScrollView(rootView.context) {
    /**
     * Milliseconds between a selection and hiding self and the keyboard.
     */
    private val keyboardDismissDelay = 500.toLong()

    private val buttonMargin = resources.getDimensionPixelSize(R.dimen.topup_amount_margin)
    private val buttonWidth = resources.getDimensionPixelSize(R.dimen.topup_amount_button_width)
    private val dividerWidth = resources.getDimensionPixelSize(R.dimen.topup_amount_divider_width)
    private val dividerHorizontalMargin = resources.getDimensionPixelSize(R.dimen.topup_amount_divider_horizontal_margin)
    private val dividerVerticalMargin = resources.getDimensionPixelSize(R.dimen.topup_amount_divider_vertical_margin)

    var amounts: IntArray = intArrayOf()
        set(value) {
            field = value
            updateAmountViews()
        }

    private val amountsContainerView: LinearLayout

    init {
        // Runs first because it assigns the id and parent that the constraints refer to.
        attachToRootView(rootView)

        amountsContainerView = LinearLayout(rootView.context)
        amountsContainerView.setBackgroundColor(ContextCompat.getColor(context, R.color.solmenixGreen))
        addView(amountsContainerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        attachListeners()
    }

    private fun attachListeners() {
        // Replaces any focus listener already set on inputView.
        inputView.onFocusChangeListener = View.OnFocusChangeListener { _: View, hasFocus: Boolean ->
            visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
        }
        // The window's observer outlives this view, so the listener leaves the window with this
        // view and comes back if it is attached again.
        val keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                // get root view rectangle, excluding system chrome
                rootView.getWindowVisibleDisplayFrame(r)
                val metrics = context.resources.displayMetrics
                // measure difference in height of root view and current root view visible area
                val heightDiff = rootView.rootView.height - (r.bottom - r.top)
                val dp = heightDiff / metrics.density
                // The threshold is in dp so it holds across densities, e.g. 600 px at density 2.0
                // is 300 dp, counted as shown.
                val isKeyboardShown = dp > 200

                // Both are needed: the bar hides when the keyboard closes even if the field keeps
                // focus.
                visibility = if (isKeyboardShown && inputView.isFocused) View.VISIBLE else View.INVISIBLE
            }
        }
        rootView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
                view.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
            }

            override fun onViewDetachedFromWindow(view: View) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
            }
        })
    }

    private fun attachToRootView(rootView: ViewGroup) {
        id = View.generateViewId()
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        rootView.addView(this)
        // Other parents keep the frame params alone, full width and wrapped height, with no bottom
        // anchoring.
        if (rootView is ConstraintLayout) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(rootView)
            constraintSet.connect(id, ConstraintSet.START, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(id, ConstraintSet.END, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.END)
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.BOTTOM)
            constraintSet.applyTo(rootView)
        }
        // INVISIBLE rather than GONE, so the view keeps its measured size while hidden.
        visibility = View.INVISIBLE
    }

    private fun updateAmountViews() {
        // Every assignment to amounts rebuilds all buttons; an empty array leaves the bar blank.
        amountsContainerView.removeAllViews()
        amounts.forEach { amount ->
            amountsContainerView.addView(createAmountButton(amount))
            // Compares by value, so any amount equal to the last one gets no divider after it,
            // e.g. [10, 20, 10] gives none after the first 10.
            if (amount != amounts.last()) {
                amountsContainerView.addView(createDivider())
            }
        }
    }

    private fun createAmountButton(amount: Int) = Button(context).apply {
        // text, styles & theme:
        typeface = ResourcesCompat.getFont(context, R.font.open_sans_semi_bold)
        text = resources.getString(R.string.topup_amount_format, amount)
        setTextColor(ContextCompat.getColor(context, R.color.textGray))
        // getDimension already returns pixels, so the PX unit avoids scaling twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.topup_amount_text_size))
        setBackgroundResource(R.drawable.white_rounded_rectangle)

        // listener & handler:
        setOnClickListener {
            handleAmountSelection(amount)
        }

        // layout:
        layoutParams = MarginLayoutParams(buttonWidth, WRAP_CONTENT).apply {
            setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin)
        }
    }

    private fun createDivider() = View(context).apply {
        // styling:
        setBackgroundColor(ContextCompat.getColor(context, R.color.blackWithAlpha10))

        // layout:
        layoutParams = MarginLayoutParams(dividerWidth, MATCH_PARENT).apply {
            leftMargin = dividerHorizontalMargin
            rightMargin = dividerHorizontalMargin
            topMargin = dividerVerticalMargin
            bottomMargin = dividerVerticalMargin
        }
    }

    private fun handleAmountSelection(amount: Int) {
        // The listener hears at once; only hiding and keyboard dismissal wait for the delay.
        listener.topupAmountSelected(amount)
        // hide self and dismiss the keyboard after a short delay
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            visibility = View.INVISIBLE
            inputView.clearFocus()
            inputView.hideKeyboard()

        }, keyboardDismissDelay)
    }

    companion object {
        /**
         * Factory function which creates and configures a TopupAmountsView whose visibility is
         * contingent on that of a given EditText field.
         *
         * @param inputView EditText for which amounts are offered
         * @param rootView ViewGroup to which the TopupAmountsView should be attached
         * @param listener callbacks
         * @return the new TopupAmountsView
         */
        fun asInputAccessoryFor(inputView: EditText, rootView: ViewGroup, listener: TopupViewListener): TopupAmountsView {
            return TopupAmountsView(rootView, inputView, listener)
        }
    }
}
