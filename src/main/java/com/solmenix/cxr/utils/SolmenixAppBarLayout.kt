/*
 * Builds a branded collapsing app bar by inflating a fixed layout into itself, then driving a
 * toolbar, a collapsing title, a subtitle row with an optional image button and a logo. Setup runs
 * in init, which reads optional XML attributes through applyAttrs into the same public setters
 * callers use later. Clicks on the toolbar's menu item and on the subtitle button reach the
 * current listener. When collapsible, an offset listener fades the subtitle row and separator as
 * the bar scrolls away.
 */
package com.solmenix.cxr.utils

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.solmenix.cxr.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlin.math.abs

/**
 * Customized top app bar with Solmenix branding
 */
class SolmenixAppBarLayout : AppBarLayout {
    /**
     * Both callbacks have empty default bodies, so an implementer overrides only the buttons it
     * uses.
     */
    interface Listener {
        fun onToolbarPrimaryButtonClicked() {
            // no-op
        }

        fun onToolbarSubtitleButtonClicked() {
            // no-op
        }
    }

    /**
     * Read at click time, not when a button is set, so it can be assigned before or after the
     * buttons are configured.
     */
    var listener: Listener? = null

    private lateinit var toolbar: Toolbar
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var subtitleLayout: ConstraintLayout
    private lateinit var toolbarSubtitleTextView: TextView
    lateinit var subtitleButton: ImageButton
    private lateinit var logo: ImageView
    /**
     * Holds the toolbar menu item added by setPrimaryButton so a later call can remove it and
     * changePrimaryButtonIcon can reach it; null until then.
     */
    private var primaryMenuItem: MenuItem? = null
    var primaryButton: MenuItem? = null

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    fun init(
        context: Context,
        attrs: AttributeSet? = null
    ) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).apply {
            // Attaches the inflated layout directly to this view, which must happen before the
            // findViewById lookups below.
            inflate(R.layout.solmenix_app_bar_layout, this@SolmenixAppBarLayout, true)
        }
        toolbar = findViewById(R.id.toolbar)
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout)
        subtitleLayout = findViewById(R.id.subtitleLayout)
        toolbarSubtitleTextView = findViewById(R.id.toolbarSubtitleTextView)
        subtitleButton = findViewById(R.id.toolbarSubtitleButton)
        logo = findViewById(R.id.appBarLogo)

        // The subtitle button stays hidden until one is set
        subtitleButton.visibility = View.GONE

        val openSansRegular = ResourcesCompat.getFont(context, R.font.open_sans_regular)
        collapsingToolbarLayout.setCollapsedTitleTypeface(openSansRegular)
        collapsingToolbarLayout.setExpandedTitleTypeface(openSansRegular)

        // Only the XML constructor passes attrs, so a bar built in code keeps the layout defaults
        // until its setters are called.
        attrs?.apply { applyAttrs(this) }
    }

    private fun applyAttrs(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.SolmenixAppBarLayout).apply {
            val title = getString(R.styleable.SolmenixAppBarLayout_android_title)
            val subtitle = getString(R.styleable.SolmenixAppBarLayout_subtitle)
            val primaryButtonIcon = getResourceId(R.styleable.SolmenixAppBarLayout_primaryButtonIcon, 0)
            val primaryButtonContentDescription = getString(R.styleable.SolmenixAppBarLayout_primaryButtonContentDescription)
            val applyTintFromXML = getBoolean(R.styleable.SolmenixAppBarLayout_applyTint, true)
            val iconTintFromXML = getColor(R.styleable.SolmenixAppBarLayout_iconTint, ContextCompat.getColor(context, R.color.mediumGray))
            val subtitleButtonIcon = getResourceId(R.styleable.SolmenixAppBarLayout_subtitleButtonIcon, 0)
            val subtitleButtonContentDescription = getString(R.styleable.SolmenixAppBarLayout_subtitleButtonContentDescription)
            val applyTintFromXMLForSubtitleBtn = getBoolean(R.styleable.SolmenixAppBarLayout_applyTintForSubtitleBtn, true)
            val iconTintFromXMLForSubtitleBtn = getColor(R.styleable.SolmenixAppBarLayout_iconTintForSubtitleBtn, ContextCompat.getColor(context, R.color.mediumGray))
            val isCollapsible = getBoolean(R.styleable.SolmenixAppBarLayout_isCollapsible, true)
            // Runs before title and buttons are set, so the scroll flags and offset listener are
            // in place first.
            setIsCollapsible(isCollapsible)

            title?.apply { setTitle(this) }
            // An absent subtitle attribute collapses the subtitle text row instead of leaving an
            // empty line.
            subtitle?.apply { setSubtitle(this) } ?: hideSubtitle()
            // The primary button is created when either an icon or a content description is given;
            // with neither, no menu item is added.
            if (primaryButtonIcon != 0 || primaryButtonContentDescription != null) {
                setPrimaryButton(primaryButtonContentDescription, primaryButtonIcon, applyTintFromXML, iconTintFromXML)
            }
            if (subtitleButtonIcon != 0 || subtitleButtonContentDescription != null) {
                setSubtitleButton(subtitleButtonContentDescription, subtitleButtonIcon, applyTintFromXMLForSubtitleBtn, iconTintFromXMLForSubtitleBtn)
            }

            // Releases the TypedArray; every attribute must be read before this line.
            recycle()
        }
    }

    fun setTitle(title: String) {
        collapsingToolbarLayout.title = title
    }

    fun setSubtitle(subtitle: String) {
        toolbarSubtitleTextView.text = subtitle
    }

    /**
     * Collapses the row by zeroing its height and bottom margin; the text itself is kept.
     */
    fun hideSubtitle() {
        toolbarSubtitleTextView.height = 0
        val layoutParams = toolbarSubtitleTextView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin = 0
        toolbarSubtitleTextView.layoutParams = layoutParams
    }

    fun showLogo() {
        logo.visibility = View.VISIBLE
    }

    fun setPrimaryButton(
        title: String?,
        imageSrc: Int,
        applyTint: Boolean = true,
        tintColor: Int = ContextCompat.getColor(context, R.color.mediumGray)
    ) {
        // Removes any earlier item first, so repeated calls replace the button instead of adding
        // another.
        primaryMenuItem?.apply { toolbar.menu.removeItem(itemId) }

        // mutate() keeps the tint off other users of the same drawable resource. Without an icon
        // (0) the button shows its title.
        val drawable = imageSrc.takeIf { it != 0 }?.let { resources.getDrawable(it, null).mutate() }
        if (applyTint && drawable != null) {
            DrawableCompat.setTint(drawable, tintColor)
        }
        primaryMenuItem?.apply { isVisible = true }
        // SHOW_AS_ACTION_ALWAYS keeps the item in the toolbar rather than the overflow menu.
        primaryMenuItem = toolbar.menu.add(title).apply {
            icon = drawable
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        primaryMenuItem?.setOnMenuItemClickListener {
            listener?.onToolbarPrimaryButtonClicked()
            // Returning true marks the click as handled.
            true
        }
        // Exposes the same item as primaryMenuItem to callers.
        primaryButton = primaryMenuItem
    }

    // Note: this will not change tint color unless applyTint is set to true
    fun changePrimaryButtonIcon(
        imageSrc: Int,
        applyTint: Boolean = false,
        tintColor: Int? = null
    ) {
        // Unlike setPrimaryButton, imageSrc is not checked for 0, so it must name an existing
        // drawable. Without a primary button set, the new drawable is created but not shown.
        val drawable = resources.getDrawable(imageSrc, null).mutate()
        if (applyTint) {
            // Without an explicit colour this tints solmenixGreen, unlike setPrimaryButton's
            // mediumGray default.
            DrawableCompat.setTint(drawable, tintColor ?: ContextCompat.getColor(context, R.color.solmenixGreen))
        }
        primaryMenuItem?.icon = drawable
    }

    fun setSubtitleButton(
        title: String?,
        imageSrc: Int,
        applyTint: Boolean = true,
        tintColor: Int = ContextCompat.getColor(context, R.color.silver)
    ) {
        // Makes the button visible, since init hides it until one is configured.
        subtitleButton.visibility = View.VISIBLE
        subtitleButton.contentDescription = title
        // An imageSrc of 0 yields a null drawable, which clears the button's image.
        val drawable = imageSrc.takeIf { it != 0 }?.let { resources.getDrawable(it, null).mutate() }
        if (applyTint && drawable != null) {
            DrawableCompat.setTint(drawable, tintColor)
        }
        subtitleButton.setImageDrawable(drawable)
        subtitleButton.setOnClickListener {
            listener?.onToolbarSubtitleButtonClicked()
        }
    }

    // Note: this will not change tint color unless applyTint is set to true
    fun changeSubtitleButton(
        imageSrc: Int,
        applyTint: Boolean = false,
        tintColor: Int? = null
    ) {
        // imageSrc must name an existing drawable here as well; content description and click
        // handling are left as setSubtitleButton set them.
        val drawable = resources.getDrawable(imageSrc, null).mutate()
        if (applyTint) {
            DrawableCompat.setTint(drawable, tintColor ?: ContextCompat.getColor(context, R.color.solmenixGreen))
        }
        subtitleButton.setImageDrawable(drawable)
    }

    fun setIsCollapsible(isCollapsible: Boolean) {
        val layoutParams = collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        // With SCROLL plus EXIT_UNTIL_COLLAPSED the bar scrolls off down to its collapsed toolbar
        // height; 0 pins it at full height.
        layoutParams.scrollFlags =
            if (isCollapsible) {
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
            } else {
                0 // no scroll flags set
            }

        if (isCollapsible) {
            addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(
                    appBarLayout: AppBarLayout,
                    verticalOffset: Int
                ) {
                    // Maps the offset to a visibility fraction: with totalScrollRange 200, offset
                    // 0 gives 1.0, -100 gives 0.5, and -200 gives 0.0.
                    val offset = 1.0f - abs((verticalOffset.toFloat() / appBarLayout.totalScrollRange.toFloat()))
                    subtitleLayout.alpha = offset
                    findViewById<View>(R.id.toolbarSeparator).alpha = offset
                    // At exactly 0.5 the button is already unclickable, so it stops taking taps
                    // once it is half faded.
                    subtitleButton.isClickable = offset > 0.5f
                }
            })
        } else {
            addOnOffsetChangedListener(null)
        }
    }

    fun setHasCustomSeparator(hasCustomSeparator: Boolean) {
        // The separator's alpha is also driven by the collapse listener, but hiding it here
        // removes it from layout entirely.
        findViewById<View>(R.id.toolbarSeparator).visibility =
            if (hasCustomSeparator) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    companion object {
        private const val EmptySubtitlePadding = 54.0f
        private const val SmallerTextEmptySubtitlePadding = 56.0f
    }
}
