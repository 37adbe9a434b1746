/*
 * Test helpers for finding fragments and reading or tapping views on the meter reading screens.
 * The fragment lookup walks child fragment managers, so dialogs and nested screens are found by
 * type. The card helpers go from the screen to its cards and then to each card's register inputs.
 * The camera helper gives the device a camera with a flash for the torch code.
 */
package com.solmenix.cxr.meterread

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.utils.SolmenixLoadingButton
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Depth first: each fragment comes before the fragments of its own child manager.
 */
fun FragmentManager.allFragments(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.allFragments() }

/**
 * Picks the last match that is added and has a view, so a restored or newer copy wins over an
 * older one of the same type.
 */
inline fun <reified T : Fragment> FragmentActivity.fragment(): T? =
    supportFragmentManager.allFragments().filterIsInstance<T>().lastOrNull { it.isAdded && it.view != null }

/** The meter cards of the Enter reading screen, in screen order. */
fun MeterReadFragment.cards(): List<View> =
    requireView().findViewById<RecyclerView>(R.id.meterReadRecyclerView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

fun View.registerViews(): List<View> = findViewById<ViewGroup>(R.id.registersHolder).let { h -> (0 until h.childCount).map { h.getChildAt(it) } }

/**
 * zip stops at the shorter list. Missing values leave later registers as they were, and extra
 * values are dropped.
 */
fun View.enterReadings(vararg values: String) = registerViews().zip(values).forEach { (v, value) ->
    v.findViewById<EditText>(R.id.readingEditText).setText(value)
}

fun View.submitButton(): Button = findViewById(R.id.submitReadingsButton)

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The device's back camera, with a flash: the torch code takes the first camera. */
fun addCameraWithFlash() {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    // Without FLASH_INFO_AVAILABLE set to true the camera would report no flash.
    Shadow.extract<ShadowCameraCharacteristics>(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
    val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    // Always uses id "0", the camera the torch tests switch.
    shadowOf(cameras).addCamera("0", characteristics)
}

/** Taps a view inside this view; the app's loading buttons are tapped on their button. */
fun View.tap(id: Int) {
    val view = findViewById<View>(id)
    // A loading button is tapped on its inner button, since the outer view does not take the tap.
    val target = (view as? SolmenixLoadingButton)?.findViewById(R.id.button) ?: view
    // Fails with the view's resource name if the target is disabled or its click runs no listener.
    check(target.isEnabled && target.performClick()) { "view ${resources.getResourceEntryName(id)} is not tappable" }
}
