package com.solmenix.cxr.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.accounts.AccountSelectionFragment
import com.solmenix.cxr.moremenu.MoreMenuFragment
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.solmenix.cxr.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

fun FragmentActivity.mainFragment(): MainFragment =
    supportFragmentManager.findFragmentByTag(MainFragment.tag) as MainFragment

/** The tab screen MainFragment shows. */
fun FragmentActivity.currentTab(): Fragment? = mainFragment().activeFragment?.takeIf { it.isVisible }

fun FragmentActivity.bottomBar(): AHBottomNavigation = mainFragment().requireView().findViewById(R.id.bottomNavigationView)

fun FragmentActivity.tabTitles(): List<String> =
    (0 until bottomBar().childCount).map { (bottomBar().getChildAt(it) as TextView).text.toString() }

/** Taps the bottom bar item with the given title, once the bar shows it. */
fun AppTest.tapTab(activity: FragmentActivity, titleRes: Int) {
    val title = activity.getString(titleRes)
    fun item(): View? = activity.findViewById<AHBottomNavigation>(R.id.bottomNavigationView)
        ?.let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) }.firstOrNull { (it as TextView).text == title } }
    waitFor { item() != null }
    item()!!.performClick()
}

fun FragmentActivity.closedBanner(): String? =
    mainFragment().requireView().findViewById<View>(R.id.accountClosedView).takeIf { it.visibility == View.VISIBLE }
        ?.let { mainFragment().requireView().findViewById<TextView>(R.id.accountClosedBannerLabel).text.toString() }

/** The readings tab turns on the torch of the first camera, so the device needs one. */
fun Context.addCamera() {
    val cameras = getSystemService(Context.CAMERA_SERVICE) as CameraManager
    if (cameras.cameraIdList.isEmpty()) shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
}

/** Taps the account with this display number in the account selection dialog. */
fun AppTest.chooseAccount(activity: FragmentActivity, displayNumber: String) {
    lateinit var row: View
    waitFor {
        val dialog = activity.supportFragmentManager.findFragmentByTag(AccountSelectionFragment.Tag)
        val list = dialog?.view?.findViewById<RecyclerView>(R.id.recyclerView)
        list?.measure(0, 0)
        list?.layout(0, 0, 1080, 5000)
        val found = list?.let { (0 until it.childCount).map(it::getChildAt) }
            ?.firstOrNull { it.findViewById<TextView>(R.id.accountNumberTextView)?.text?.toString() == displayNumber }
        found?.let { row = it } != null
    }
    row.performClick()
    waitFor { activity.supportFragmentManager.findFragmentByTag(AccountSelectionFragment.Tag) == null }
}

/** Hands an intent to the running activity, as the system does for a link or a shortcut. */
fun FragmentActivity.deliver(intent: Intent) {
    ReflectionHelpers.callInstanceMethod<Unit>(this, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
}

fun FragmentActivity.openLink(link: String) = deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

/** Opens the More tab and returns its menu (all rows show on a screen at least 2000dp high). */
fun AppTest.openMore(activity: FragmentActivity): View {
    tapTab(activity, R.string.more)
    waitFor { activity.currentTab() is MoreMenuFragment && activity.moreMenu().shownTexts().isNotEmpty() }
    return activity.moreMenu()
}

fun FragmentActivity.moreMenu(): View = currentTab()!!.requireView().findViewById(R.id.moreMenuRecyclerView)
