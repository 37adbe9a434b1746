/*
 * Routes settings navigation: start shows the settings screen as a modal fragment on the given
 * activity, and the two view methods open legal documents by handing a view intent for a fixed web
 * address to that activity.
 */
package com.solmenix.cxr.settings

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.solmenix.cxr.Coordinator
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.settings.main.SettingsFragment
import com.solmenix.cxr.utils.modalFragment

class SettingsCoordinator(
    private val mainCoordinator: MainCoordinator,
) : Coordinator {

    fun start(
        activity: FragmentActivity
    ) {
        val settingsFragment = SettingsFragment.newInstance()
        activity.supportFragmentManager.modalFragment(
            fragment = settingsFragment,
            tag = SettingsFragment.Tag
        )
    }

    fun viewPrivacy(
        activity: FragmentActivity
    ) {
        // ACTION_VIEW with a web URI lets the system choose an app, such as a browser, to show the
        // page.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/about/privacy-policy"))
        activity.startActivity(intent)
    }

    fun viewTerms(
        activity: FragmentActivity
    ) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/about/app-terms-and-conditions"))
        activity.startActivity(intent)
    }
}
