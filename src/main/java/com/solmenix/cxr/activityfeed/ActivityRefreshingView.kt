/*
 * Drives a status strip for the activity list that slides in and out by animating its own
 * translationY. Callers pass a RefreshingState to setState: SUCCESS and FAILURE go through
 * refreshComplete, which swaps the spinner, message and retry button. Every other state goes to
 * animateShown, which uses the state and the disabled flag to decide whether to offset the strip
 * or return it to zero. isShownState records that decision so onSizeChanged shifts only a shown
 * strip, and isDisabled keeps the strip at zero until the next SUCCESS or FAILURE.
 */
package com.solmenix.cxr.activityfeed

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.setVisibility

/*
This view manages the refresh status view at the bottom of the activities list.
It can be hidden by using setState(RefreshingState.HIDDEN).
 */
class ActivityRefreshingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val animationDuration: Long = 700
        private const val animationDelay: Long = 1400
        private const val correctHeightAnimationDuration: Long = 200
    }

    enum class RefreshingState {
        HIDDEN,
        REFRESHING,
        NEWPAGE,
        SUCCESS,
        FAILURE,
        DISABLED
    }

    /**
     * Only DISABLED sets this and only refreshComplete clears it; while it is true, animateShown
     * always computes shown as false.
     */
    private var isDisabled: Boolean = false

    private var isShownState: Boolean = false

    init {
        inflate(context, R.layout.activity_refreshing_view, this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // Skipped on the first layout (oldH is 0) and while hidden; otherwise the height
        // difference is added to the current offset.
        if (oldH != 0 && h != oldH && isShownState) {
            // The animation will not take the increased height into account, so we fix that here.
            animate().translationYBy((h - oldH).toFloat()).setDuration(correctHeightAnimationDuration)
        }
    }

    fun setState(state: RefreshingState) {
        when (state) {
            RefreshingState.SUCCESS, RefreshingState.FAILURE -> refreshComplete(state)
            RefreshingState.DISABLED -> {
                isDisabled = true
                animateShown(state)
            }
            else -> animateShown(state)
        }
    }

    private fun animateShown(state: RefreshingState) {
        val height = measuredHeight
        // For example, REFRESHING or NEWPAGE gives true unless disabled, while HIDDEN and DISABLED
        // give false and slide the view back to translationY 0.
        val shown = !isDisabled && listOf(RefreshingState.REFRESHING, RefreshingState.SUCCESS, RefreshingState.FAILURE, RefreshingState.NEWPAGE).contains(state)
        isShownState = shown
        if (shown) {
            findViewById<ProgressBar>(R.id.refreshSpinner)?.isVisible = true
            findViewById<TextView>(R.id.feedRefreshTextView)?.text = context.getString(if (state == RefreshingState.NEWPAGE) R.string.fetching_earlier_activity else R.string.checking_new_activity)
        }
        // Hiding waits animationDelay, 1400 ms, so a completion message stays readable before
        // sliding away; showing starts at once.
        val delay = if (state == RefreshingState.HIDDEN) animationDelay else 0L
        if (getHeight() != 0)
            findViewById<TextView>(R.id.feedRefreshRetryButton)!!.visibility = View.GONE
        // The target is the height measured before this call plus the double standard margin, so a
        // 120 px view with a 32 px margin lands at 152.
        val animation = ObjectAnimator.ofFloat(this, "translationY", if (shown) height.toFloat() + resources.getDimension(R.dimen.standard_margin_double) else 0f)
                .setDuration(animationDuration)
        animation.startDelay = delay
        animation.interpolator = OvershootInterpolator()
        // Auto-cancel stops an earlier started translationY animator on this view, so the newest
        // state's animation wins.
        animation.setAutoCancel(true)
        animation.start()
    }

    private fun refreshComplete(state: RefreshingState) {
        // The flag is cleared before animateShown so that call treats the completion state as
        // shown and slides the view back in.
        if ( isDisabled)
        {
            isDisabled = false
            animateShown(state)
        }
        val success = state == RefreshingState.SUCCESS
        visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.refreshSpinner)?.setVisibility(false)
        findViewById<TextView>(R.id.feedRefreshTextView)?.text = context.getString(if (success) R.string.feed_up_to_date else R.string.feed_unable_to_refresh)
        findViewById<TextView>(R.id.feedRefreshRetryButton)!!.visibility = if (success) View.GONE else View.VISIBLE
        // On success the strip hides after animationDelay through animateShown; on failure it
        // stays shown with the retry button visible.
        if (success) setState(RefreshingState.HIDDEN)
    }
}
