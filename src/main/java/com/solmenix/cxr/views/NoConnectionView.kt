/*
 * Banner for a lost connection that the user can retry or swipe vertically to dismiss. The retry
 * button switches the text to a reconnecting message and calls listener.reloadClicked.
 * onTouchEvent moves the whole view with the finger from ACTION_DOWN. On ACTION_UP it either fades
 * and slides the view away, then restores its y and calls listener.dismissed, or animates it back
 * to where the drag began. reset restores full opacity and the retry text, and enables animated
 * layout changes in the text's parent.
 */
package com.solmenix.cxr.views

import android.content.Context
import android.animation.LayoutTransition
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.dp2px

class NoConnectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Pixel threshold that vertical displacement must exceed on ACTION_UP to dismiss.
     */
    private val dragSlop = resources.dp2px(48f)
    /**
     * Extra pixels the view slides while fading out during a dismiss.
     */
    private val dismissDistance = resources.dp2px(100f).toFloat()

    interface Listener {
        fun reloadClicked()
        fun dismissed()
    }

    private lateinit var noConnectionView: View
    private lateinit var retryButton: ImageButton
    private lateinit var descriptionTextView: TextView
    /**
     * The view's y when the drag began. It stays null until the first ACTION_DOWN, and while it is
     * null, ACTION_UP and resetViewPosition do nothing.
     */
    private var originalY: Float? = null
    /**
     * Offset from the finger's raw screen y to the view's y, so the view keeps its place under the
     * finger.
     */
    private var dY: Float = 0f

    private var dragInProgress: Boolean = false

    private enum class DismissDirection {
        UP, DOWN
    }

    var listener: Listener? = null

    init {
        initComponent(context)
    }

    private fun initComponent(context: Context) {
        noConnectionView = LayoutInflater.from(context).inflate(R.layout.no_connection_view, this, false)
        retryButton = noConnectionView.findViewById(com.solmenix.onlineaccount.R.id.retryButton)
        retryButton.setOnClickListener {
            // The click handler can only run after init completes, so descriptionTextView is
            // assigned by then.
            descriptionTextView.setText(R.string.reconnecting)
            listener?.reloadClicked()
        }
        descriptionTextView = noConnectionView.findViewById(R.id.descriptionTextView)
        addView(noConnectionView)
    }

    fun reset() {
        alpha = 1.0f

        descriptionTextView.setText(R.string.reconnect_and_retry)

        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        val layout = descriptionTextView.parent as ViewGroup
        layout.layoutTransition = layoutTransition
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A second ACTION_DOWN during a drag keeps the first start position and
                    // offset.
                    if (!dragInProgress) {
                        originalY = y
                        // For example, with y at 200 and rawY at 500, dY is -300. If the finger
                        // then moves to 560, ACTION_MOVE sets y to 260.
                        dY = y - event.rawY
                        dragInProgress = true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    y = event.rawY + dY
                }
                MotionEvent.ACTION_UP -> {
                    // Movement of more than dragSlop up or down dismisses in that direction;
                    // anything less animates back.
                    originalY?.let { originY ->
                        when {
                            (y - originY) < -dragSlop -> dismissView(DismissDirection.UP)
                            (y - originY) > dragSlop -> dismissView(DismissDirection.DOWN)
                            else -> resetViewPosition()
                        }
                        dY = 0f
                        dragInProgress = false
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    resetViewPosition()
                    dY = 0f
                    dragInProgress = false
                }
                else -> {
                    // Other actions are not consumed and leave the drag
                    // state unchanged.
                    return false
                }
            }
            return true
        }
        return false
    }

    private fun dismissView(direction: DismissDirection) {
        // After the fade, y goes back to the start position while the view stays transparent, and
        // reset restores alpha.
        val animator = this.animate().alpha(0f).setDuration(300).withEndAction {
            y = originalY ?: y
            listener?.dismissed()
        }

        when(direction) {
            DismissDirection.DOWN -> {
                // yBy moves relative to the current y, which already includes the drag.
                animator.yBy(dismissDistance)
            }
            DismissDirection.UP -> {
                animator.yBy(-dismissDistance)
            }
        }
        animator.start()
    }

    private fun resetViewPosition() {
        originalY?.let {
            this.animate().y(it).setDuration(300).start()
        }
    }
}
