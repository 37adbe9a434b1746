/*
 * Runs an onboarding tutorial for the activity feed as two paired ViewPager2s: one pages through
 * the tutorial screens and one, below it, shows the matching button. onCreate copies the arguments
 * into companion-level state, and getPages reads that state to choose the screen list, so onCreate
 * must run before any view work. The button pager never takes touch input. It follows the feature
 * pager through fake drags during a swipe and through direct position changes when Next is
 * pressed. Analytics events are sent when the view opens, whenever a swipe settles, and when the
 * view is torn down.
 */
package com.solmenix.cxr.activityfeed.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.solmenix.cxr.R
import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.business.analytics.AnalyticsEvent
import com.solmenix.cxr.business.analytics.AppAnalytics
import com.solmenix.cxr.data.repositories.activityfeed.OnboardingType
import com.google.android.material.tabs.TabLayoutMediator
import org.koin.android.ext.android.getKoin
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ActivityFeedOnboardingFragment : Fragment(), ActivityFeedOnboardingButtonViewHolder.ButtonHandlerDelegate {

    /**
     * Resolved from the Koin root scope on first use, so no lookup happens unless an analytics
     * event is actually sent.
     */
    private val analyticsLazy: Lazy<AppAnalytics> = lazy {
        getKoin().rootScope.get()
    }

    /**
     * One tutorial screen: its image and where the image sits, caption, title, message, and which
     * button appears under it. The same screen can appear in more than one flow.
     */
    enum class Page(
        val imageResId: Int,
        val imagePosition: ImagePosition,
        val captionResId: Int,
        val titleResId: Int,
        val messageResId: Int,
        val button: ButtonType
    ) {
        // Cash/Cheque
        CC1(R.drawable.activity_feed_preview_cc_1, ImagePosition.TOP, R.string.welcome_to, R.string.your_new_activity_feed, R.string.your_new_activity_feed_message_cc, ButtonType.NEXT),
        CC2(R.drawable.activity_feed_preview_cc_2, ImagePosition.BOTTOM, R.string.how_it_works, R.string.activity_messages, R.string.activity_messages_message, ButtonType.NEXT),
        CC3(R.drawable.activity_feed_preview_cc_us, ImagePosition.CENTER, R.string.activity_messages, R.string.activity_made_by_us, R.string.activity_made_by_us_message_cc, ButtonType.NEXT),
        CC4(R.drawable.activity_feed_preview_cc_you, ImagePosition.CENTER, R.string.activity_messages, R.string.activity_made_by_you, R.string.activity_made_by_you_message_cc, ButtonType.LETS_GO),

        // SPAYG full
        SPAYG1(R.drawable.activity_feed_preview_spayg_1, ImagePosition.TOP, R.string.welcome_to, R.string.your_new_activity_feed, R.string.your_new_activity_feed_message_spayg, ButtonType.NEXT),
        SPAYG2(R.drawable.activity_feed_preview_spayg_2, ImagePosition.BOTTOM, R.string.how_it_works, R.string.activity_messages, R.string.activity_messages_message, ButtonType.NEXT),
        SPAYG3(R.drawable.activity_feed_preview_spayg_us, ImagePosition.CENTER, R.string.activity_messages, R.string.activity_made_by_us, R.string.activity_made_by_us_message_spayg, ButtonType.NEXT),
        SPAYG4(R.drawable.activity_feed_preview_spayg_you, ImagePosition.CENTER, R.string.activity_messages, R.string.activity_made_by_you, R.string.activity_made_by_you_message_spayg, ButtonType.NEXT),
        SPAYG5(R.drawable.activity_feed_preview_spayg_topup, ImagePosition.CENTER, R.string.activity_messages, R.string.activity_top_ups, R.string.activity_top_ups_message, ButtonType.LETS_GO);

        /**
         * Each list sets the order of screens in one flow, and the pager index is the index into
         * that list.
         */
        companion object {
            fun cashCheque() = listOf(CC1, CC2, CC3, CC4)
            fun spayg() = listOf(SPAYG1, SPAYG2, SPAYG3, SPAYG4, SPAYG5)

            // SPAYG partial
            fun spaygPartial() = listOf(SPAYG3, SPAYG4, SPAYG5)
        }
    }

    enum class ImagePosition {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * The button pager's adapter is built from values() in ordinal order, so a button's ordinal is
     * its page index in that pager (NEXT is 0, LETS_GO is 1).
     */
    enum class ButtonType(@StyleRes val style: Int, @StringRes val textResId: Int) {
        NEXT(R.style.RoundedButton_LightGreen, R.string.next),
        LETS_GO(R.style.RoundedButton_Green, R.string.lets_go)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_activity_feed_onboarding, container, false)
        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If an argument is missing or has another type, the fallback is DEFAULT or FULL, so a
        // fragment created without newInstance still gets a valid flow.
        accountType = arguments?.getSerializable(argAccountType) as? AccountType ?: AccountType.DEFAULT
        onboardingType = arguments?.getSerializable(argShowOnboarding) as? OnboardingType ?: OnboardingType.FULL
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = ActivityFeedOnboardingAdapter(getPages())
        }
        // The indicator gets one tab per feature page, and the configuration lambda leaves each
        // tab without text.
        val tabLayoutMediator = TabLayoutMediator(
            requireView().findViewById(R.id.pageIndicator),
            requireView().findViewById<ViewPager2>(R.id.viewPager),
            { tab, position -> }
        )
        tabLayoutMediator.attach()

        // Logs the first screen shown. Later screens are logged from the idle-state branch of the
        // page callback.
        analytics.trackEvent(
            AnalyticsEvent.ActivityFeed.OpenFeedTutorial(
                tutorialShown = onboardingType.name,
                accountType = accountType.name,
                screenTitle = getString(getPages()[requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem].titleResId)
            )
        )

        requireView().findViewById<ViewPager2>(R.id.buttonViewPager).apply {
            adapter = ActivityFeedOnboardingButtonAdapter(ButtonType.values().toList(), this@ActivityFeedOnboardingFragment)
            // With user input off, the button pager moves only through the fake drags and the
            // currentItem assignments in this class.
            isUserInputEnabled = false
        }
        configureButtonScrolling()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // currentStep is one-based: closing on index 2 of the three-page partial SPAYG flow
        // reports step 3 of 3.
        analytics.trackEvent(
            AnalyticsEvent.ActivityFeed.CloseFeedTutorial(
                tutorialShown = onboardingType.name,
                accountType = accountType.name,
                currentStep = requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem + 1,
                totalSteps = getPages().size
            )
        )
    }

    // The button view pager follows the dragging of the feature view pager
    // by fake dragging itself along.
    private fun configureButtonScrolling() {
        // The callback keeps per-gesture state across calls. direction and dragPosition stay set
        // for one swipe and are cleared when the pager goes idle.
        requireView().findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            var pagerState = ViewPager2.SCROLL_STATE_IDLE
            var direction: Int? = null
            var dragPosition: Float? = null

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)

                // Fake dragging is started only when the user drags, so programmatic moves made by
                // nextPage skip this branch.
                if (requireView().findViewById<ViewPager2>(R.id.buttonViewPager).isFakeDragging) {
                    if (positionOffset != 0f) {
                        // Fixed on the first nonzero offset of a gesture. Example: swiping forward
                        // from page 1 reports position 1 with a small offset such as 0.1, giving
                        // +1, which targets the button of page 2. Swiping back to page 0 reports
                        // position 0 with an offset near 0.9, giving -1, which targets page 0.
                        direction = direction ?: if (positionOffset > DRAG_MID_POINT) -1 else +1
                        val buttonPage = max(min(position + direction!!, Page.values().size - 1), 0)
                        // If the button pager already shows the target page's button, no drag is
                        // needed. For example, CC1 to CC2 both use NEXT, so the button stays
                        // still.
                        if (requireView().findViewById<ViewPager2>(R.id.buttonViewPager).currentItem == buttonPagerPosition(buttonPage)) {
                            return
                        }

                        // First drag: start from the nearest page boundary
                        dragPosition = dragPosition ?: (requireView().findViewById<ViewPager2>(R.id.buttonViewPager).width * positionOffset.roundToInt()).toFloat()

                        val offset = requireView().findViewById<ViewPager2>(R.id.buttonViewPager).width * positionOffset // in pixels
                        // fakeDragBy takes a delta, so the change since the last callback is
                        // passed. Forward: 0 - 100 = -100, which pulls the next button in.
                        // Backward: 1000 - 900 = +100.
                        val buttonDragPosition = dragPosition!! - offset
                        requireView().findViewById<ViewPager2>(R.id.buttonViewPager).fakeDragBy(buttonDragPosition)

                        // Saves the pixel offset so the next callback drags only by the
                        // difference.
                        dragPosition = offset
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                pagerState = state

                // Idle ends the gesture: the fake drag is closed, the settled screen is logged,
                // and the per-gesture fields are reset so the next swipe computes its own
                // direction.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    requireView().findViewById<ViewPager2>(R.id.buttonViewPager).endFakeDrag()
                    analytics.trackEvent(
                        AnalyticsEvent.ActivityFeed.OpenFeedTutorial(
                            tutorialShown = onboardingType.name,
                            accountType = accountType.name,
                            screenTitle = getString(getPages()[requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem].titleResId)
                        )
                    )
                    dragPosition = null
                    direction = null
                } else if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    requireView().findViewById<ViewPager2>(R.id.buttonViewPager).beginFakeDrag()
                }
            }
        })
    }

    override fun onClick(type: ButtonType) {
        when (type) {
            ButtonType.NEXT -> nextPage()
            // LETS_GO appears only on the last screen of each flow and leaves the tutorial by
            // popping the host activity's back stack.
            ButtonType.LETS_GO -> activity?.supportFragmentManager?.popBackStack()
        }
    }

    private fun getPages(): List<Page> {
        // DEFAULT always uses the four cash/cheque screens, whatever the onboarding type. Only
        // SPAYG distinguishes PARTIAL (three screens) from everything else (five).
        return when (accountType) {
            AccountType.DEFAULT -> Page.cashCheque()
            AccountType.SPAYG -> {
                if (onboardingType == OnboardingType.PARTIAL)
                    Page.spaygPartial()
                else
                    Page.spayg()
            }
        }
    }

    private fun nextPage() {
        // Moving the feature pager with a smooth scroll passes through settling, not dragging, so
        // no fake drag starts. That is why the button pager is set directly on the next line.
        requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem + 1
        requireView().findViewById<ViewPager2>(R.id.buttonViewPager).currentItem = buttonPagerPosition()
    }

    /**
     * Maps a feature page index to the button pager index by way of that page's button ordinal.
     * The default argument is the feature pager's current page.
     */
    private fun buttonPagerPosition(page: Int = requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem): Int {
        return getPages()[page].button.ordinal
    }

    private val analytics: AppAnalytics
        get() = analyticsLazy.value

    companion object {
        const val Tag = "ActivityFeedOnboardingFragment"

        const val argAccountType = "ArgAccountType"
        const val argShowOnboarding = "ArgShowOnboarding"
        const val DRAG_MID_POINT = 0.5f

        /**
         * Set in onCreate and read through getPages. Because they sit in the companion object,
         * every instance shares them, and reading either before onCreate throws.
         */
        lateinit var accountType: AccountType
        lateinit var onboardingType: OnboardingType

        /**
         * Stores both types as serializable arguments, which onCreate reads back under the same
         * keys.
         */
        fun newInstance(accountType: AccountType, onboardingType: OnboardingType) = ActivityFeedOnboardingFragment().apply {
            this.arguments = Bundle().apply {
                this.putSerializable(argAccountType, accountType)
                this.putSerializable(argShowOnboarding, onboardingType)
            }
        }
    }
}
