/*
 * Hosts the main screen: a bottom navigation bar whose tabs come from MainViewModel.tabBarItems,
 * and a content area where each tab's fragment, supplied by MainCoordinator, is added once and
 * later shown or hidden. A tab request goes through selectTab, which parks it in pendingTab while
 * the account is not loaded or the tab is missing from the current bar. When the item list or the
 * load flag changes, selectCurrentTab retries the pending or current tab. The closed-account
 * banner is reapplied on every tab switch, because whether it shows depends on the active tab.
 */
package com.solmenix.cxr.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.utils.dp2px
import com.solmenix.cxr.utils.setVisibility
import kotlinx.android.synthetic.main.fragment_main.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainFragment : Fragment() {
    private val mainViewModel: MainViewModel by viewModel()
    private val coordinator: MainCoordinator by inject()

    /**
     * Type of the tab whose fragment is on screen; null until the first switch.
     */
    private var currentTab: TabBarItemType? = null
    /**
     * Bar index of the last selection, used only when the item list is still null.
     */
    private var currentTabPosition: Int? = null
    /**
     * Fragment to hide on the next switch; it is hidden, not removed, so it keeps its state.
     */
    var activeFragment: Fragment? = null
    /**
     * Tab asked for but not yet shown; it takes priority over currentTab when reselecting.
     */
    private var pendingTab: TabBarItemType? = null

    companion object {
        fun newInstance() = MainFragment()
        val tag: String = MainFragment::class.java.simpleName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addViewListeners()

        requireView().bottomNavigationView.apply {
            setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW)
            // Active and inactive titles both use 11dp converted to pixels.
            setTitleTextSize(this@MainFragment.resources.dp2px(11F), this@MainFragment.resources.dp2px(11F))
        }

        // Each new list rebuilds the bar, so indices can shift; the tab is then found again by
        // type.
        mainViewModel.tabBarItems.observe(viewLifecycleOwner) { items ->
            requireView().bottomNavigationView.run {
                removeAllItems()
                addItems(items.map { createBottomNavigationItem(it, context) })
            }
            selectCurrentTab()
        }

        // Retries a tab that was deferred because the account had not loaded.
        mainViewModel.accountLoaded.observe(viewLifecycleOwner) { loaded ->
            if (loaded) {
                selectCurrentTab()
            }
        }
        // Applies the current flag at once, before the observer delivers its first value.
        requireView().accountClosedView.setVisibility(mainViewModel.showClosedBanner.value == true)
        mainViewModel.showClosedBanner.observe(viewLifecycleOwner) {
            updateAccountClosedVisibility(it)
        }
    }

    private fun selectCurrentTab() {
        val tabBarItems = mainViewModel.tabBarItems.value
        if (tabBarItems != null) {
            // Example: items [HOME, BILLS, …] with pendingTab BILLS gives 1; if both tabs are null
            // or absent, indexOf gives -1, the call fails and the start tab is tried.
            val position = tabBarItems.indexOf(pendingTab ?: currentTab)
            if (!selectTabItemAtPosition(position))
                selectStartTab()
        } else {
            // Copied to a local so the nullable var property can be smart-cast.
            val currentTabPosition = currentTabPosition
            if (currentTabPosition != null) {
                if (!selectTabItemAtPosition(currentTabPosition))
                    selectStartTab()
            } else {
                selectStartTab()
            }
        }
    }

    private fun updateAccountClosedVisibility(showAccountClosed: Boolean) {
        // Hidden when currentTab is null or does not allow the banner, even if the account is
        // closed.
        requireView().accountClosedView.setVisibility(showAccountClosed && currentTab?.allowAccountClosedBanner == true)
        // Only CLOSING gets the closing text; CLOSED and LONG_CLOSED share the closed text.
        requireView().accountClosedBannerLabel.text = getString(
            if (mainViewModel.accountStatus.value == AccountStatus.CLOSING)
                R.string.account_closing
            else R.string.account_closed
        )
    }

    override fun onResume() {
        super.onResume()
        selectStartTab()
    }

    private fun selectStartTab() {
        // Opens a tab only once the fragment is resumed and no child fragment exists yet, so a
        // fragment already on screen is never replaced.
        if (isResumed && childFragmentManager.fragments.isEmpty()) {
            selectTab(pendingTab ?: TabBarItemType.HOME)
        }
    }

    private fun addViewListeners() {
        requireView().bottomNavigationView.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                selectTabItemAtPosition(position)
                // True unless the tapped position was already selected and already maps to
                // currentTab.
                return if (!wasSelected || mainViewModel.tabBarItems.value?.get(position) != currentTab) {
                    true
                } else {
                    false
                }
            }
        })
    }

    /**
     * Returns false, with no side effects, for -1, for an index past the end or when the list is
     * null.
     */
    private fun selectTabItemAtPosition(position: Int): Boolean {
        val tabBarItems = mainViewModel.tabBarItems.value
        tabBarItems?.getOrNull(position)?.let { tabItem ->
            onTabItemSelected(tabItem)
            currentTabPosition = position
            return true
        }
        return false
    }

    private fun onTabItemSelected(item: TabBarItemType) {
        selectTab(item)
    }

    fun selectTab(tabBarItemType: TabBarItemType, updateSelectedItem: Boolean = true) {
       // Defer the tab until the account is loaded and the tab is part of the current tab bar
       if ((mainViewModel.accountLoaded.value == false) || (mainViewModel.tabBarItems.value != null) && ((mainViewModel.tabBarItems.value?.indexOf(tabBarItemType)) == -1))  {
            // && binds tighter than ||, so an unloaded account defers on its own, while a loaded
            // account defers only when a non-null list lacks the tab.
            pendingTab = tabBarItemType
            return
        }

        // Same tab again: only the bar highlight is synced and no transaction is made.
        if (currentTab == tabBarItemType) {
            mainViewModel.tabBarItems.value?.indexOf(tabBarItemType)?.let { tabIndex ->
                updateBottomNavigation(tabIndex)
            }
            return
        }

        val fragment = coordinator.provideTab(tabBarItemType)
        // If the manager finds nothing under the fragment's id, the fragment is added to
        // mainContentHolder with the tab name as tag; otherwise it is only shown.
        val fragmentTx = if (childFragmentManager.findFragmentById(fragment.id) == null) {
            childFragmentManager.beginTransaction().add(R.id.mainContentHolder, fragment, tabBarItemType.name)
        } else {
            childFragmentManager.beginTransaction().show(fragment)
        }
        // Skipped when the coordinator hands back the instance already active, so it is not hidden
        // in the same transaction that shows it.
        activeFragment?.let { previousFragment ->
            if (previousFragment != fragment) {
                fragmentTx.hide(previousFragment)
            }
        }
        fragmentTx.commit()

        // Passing false switches the content but leaves the bar highlight where it is.
        if (updateSelectedItem) {
            val tabIndex = mainViewModel.tabBarItems.value?.indexOf(tabBarItemType)
            if (tabIndex == null || tabIndex == -1) {
                pendingTab = tabBarItemType
            } else {
                updateBottomNavigation(tabIndex)
                currentTabPosition = tabIndex
            }
        }
        activeFragment = fragment
        currentTab = tabBarItemType
        pendingTab = null
        // Reapplied because allowAccountClosedBanner depends on the tab just made current.
        updateAccountClosedVisibility(mainViewModel.showClosedBanner.value ?: false)
    }

    private fun updateBottomNavigation(position: Int) {
        // The false argument is the library's callback flag, so the listener in addViewListeners
        // is not entered again.
        requireView().bottomNavigationView.setCurrentItem(position, false)
    }

    private fun createBottomNavigationItem(itemType: TabBarItemType, context: Context): AHBottomNavigationItem {
        val title = getString(itemType.titleResourceId)
        val drawable = context.getDrawable(itemType.iconDrawableId)
        return AHBottomNavigationItem(title, drawable)
    }

    /**
     * Gives 0 with no view or while hidden; before layout the height is 0, so minimumHeight is
     * used instead.
     */
    fun getBottomBarHeight(): Int? {
        return if (view == null || isHidden)
            0
        else {
            if (requireView().bottomNavigationView.height > 0)
                requireView().bottomNavigationView.height
            else
                requireView().bottomNavigationView.minimumHeight
        }
    }
}
