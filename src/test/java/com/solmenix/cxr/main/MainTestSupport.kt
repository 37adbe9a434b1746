package com.solmenix.cxr.main

import android.content.Context
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.solmenix.cxr.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

fun FragmentActivity.mainFragment(): MainFragment =
    supportFragmentManager.findFragmentByTag(MainFragment.tag) as MainFragment

/** The tab screen MainFragment shows. */
fun FragmentActivity.currentTab(): Fragment? = mainFragment().activeFragment?.takeIf { it.isVisible }

fun FragmentActivity.bottomBar(): AHBottomNavigation = mainFragment().requireView().findViewById(R.id.bottomNavigationView)

fun FragmentActivity.tabTitles(): List<String> =
    (0 until bottomBar().childCount).map { (bottomBar().getChildAt(it) as TextView).text.toString() }

fun FragmentActivity.tapTab(title: String) {
    val index = tabTitles().indexOf(title)
    check(index >= 0) { "no tab $title in ${tabTitles()}" }
    bottomBar().getChildAt(index).performClick()
}

fun FragmentActivity.closedBanner(): String? =
    mainFragment().requireView().findViewById<View>(R.id.accountClosedView).takeIf { it.visibility == View.VISIBLE }
        ?.let { mainFragment().requireView().findViewById<TextView>(R.id.accountClosedBannerLabel).text.toString() }

/** The readings tab turns on the torch of the first camera, so the device needs one. */
fun Context.addCamera() {
    val cameras = getSystemService(Context.CAMERA_SERVICE) as CameraManager
    if (cameras.cameraIdList.isEmpty()) shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
}
