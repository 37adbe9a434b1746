// Stand-in for AHBottomNavigation, which no registry serves: only the members this app calls.
package com.aurelhubert.ahbottomnavigation

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of equal-width items, each its icon above its title. The selected title is drawn black,
 * the others grey.
 */
class AHBottomNavigation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    enum class TitleState { SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE }

    interface OnTabSelectedListener {
        /**
         * Returning false keeps the previous selection.
         */
        fun onTabSelected(position: Int, wasSelected: Boolean): Boolean
    }

    private val items = mutableListOf<AHBottomNavigationItem>()
    private var titleState = TitleState.SHOW_WHEN_ACTIVE
    private var activeTextSizePx = 0
    private var inactiveTextSizePx = 0
    private var tabSelectedListener: OnTabSelectedListener? = null

    var currentItem: Int = 0
        private set

    val itemsCount: Int
        get() = items.size

    init {
        orientation = HORIZONTAL
        minimumHeight = (56 * resources.displayMetrics.density).toInt()
    }

    fun setTitleState(titleState: TitleState) {
        this.titleState = titleState
        render()
    }

    /**
     * Sizes are in pixels.
     */
    fun setTitleTextSize(activeSize: Int, inactiveSize: Int) {
        activeTextSizePx = activeSize
        inactiveTextSizePx = inactiveSize
        render()
    }

    fun removeAllItems() {
        items.clear()
        render()
    }

    fun addItems(items: List<AHBottomNavigationItem>) {
        this.items.addAll(items)
        render()
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        tabSelectedListener = listener
    }

    /**
     * With [useCallback] the listener is asked first, as for a tap; without it the item is just
     * selected.
     */
    fun setCurrentItem(position: Int, useCallback: Boolean) {
        if (position !in items.indices) return
        if (useCallback && tabSelectedListener?.onTabSelected(position, position == currentItem) == false) return
        currentItem = position
        render()
    }

    /**
     * Every item view is rebuilt on each change and swapped in with no transition, whereas the
     * library animates a change of selection.
     */
    private fun render() {
        removeAllViews()
        items.forEachIndexed { position, item ->
            val selected = position == currentItem
            val showTitle = titleState == TitleState.ALWAYS_SHOW || titleState == TitleState.SHOW_WHEN_ACTIVE && selected
            val itemView = TextView(context).apply {
                gravity = Gravity.CENTER
                text = if (showTitle) item.title else ""
                setTextColor(if (selected) Color.BLACK else Color.GRAY)
                val sizePx = if (selected) activeTextSizePx else inactiveTextSizePx
                if (sizePx > 0) setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx.toFloat())
                setCompoundDrawablesWithIntrinsicBounds(null, item.drawable, null, null)
                isClickable = true
                setOnClickListener { setCurrentItem(position, true) }
            }
            addView(itemView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
