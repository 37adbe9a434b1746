/*
 * Checks that links open the right screens. Custom-scheme links name the screen in their path, and
 * https links name it in the endpoint query parameter. Links are checked when opened after login,
 * when carried in the launch intent before login, and when the login has several accounts, where
 * the account chooser comes first unless the link gives accountId. The last test calls
 * DeepLink.from directly to pin which link forms parse. The @Before step runs ahead of each test
 * so that a bill summary link can build its view model whichever test runs first.
 */
package com.solmenix.cxr

import android.content.Intent
import android.net.Uri
import com.solmenix.cxr.accounts.AccountSelectionFragment
import com.solmenix.cxr.bills.summary.BillSummaryFragment
import com.solmenix.cxr.bills.summary.BillSummaryViewModel
import com.solmenix.cxr.business.model.DeepLink
import com.solmenix.cxr.business.model.DeepLinkType
import com.solmenix.cxr.help.HelpFragment
import com.solmenix.cxr.initial.InitialActivity
import com.solmenix.cxr.login.submitLogIn
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.addCamera
import com.solmenix.cxr.main.chooseAccount
import com.solmenix.cxr.main.closedBanner
import com.solmenix.cxr.main.currentTab
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.meterread.MeterReadFragment
import com.solmenix.cxr.payments.makeapayment.MakePaymentFragment
import com.solmenix.cxr.payments.spayg.main.SpaygMainTopUpFragment
import com.solmenix.cxr.spreadtheword.SpreadTheWordFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric

class DeepLinkTest : AppTest() {

    /**
     * billsModule registers the bill summary's view model from inside its own definition, which
     * runs once per JVM, so from the second test on it is registered here.
     */
    @Before
    fun registerBillSummaryViewModel() {
        // The root scope's registry is asked by class, so the definition is loaded only when it is
        // missing.
        if (GlobalContext.get().koin.rootScope.beanRegistry.findDefinition(clazz = BillSummaryViewModel::class) == null) {
            loadKoinModules(module { viewModel { BillSummaryViewModel(get(), get(), get(), get()) } })
        }
    }

    @Test
    fun linksAfterLoginReachTheirScreens() {
        val activity = startLoggedIn()
        activity.addCamera()

        // The links are opened one after another in the same activity, so each wait must see its
        // screen before the next link replaces it. A bill link needs both displayNumber and
        // accountId, as linkParsingRules shows.
        activity.openLink("exampleenergy://bills/summary?displayNumber=B0001004&accountId=200001")
        waitFor { activity.visibleFragment() is BillSummaryFragment }
        activity.openLink("exampleenergy://spreadtheword")
        waitFor { activity.visibleFragment() is SpreadTheWordFragment }
        // Help opens as a screen of its own, while readings and make-payment open as tabs inside
        // MainFragment, so those checks also look at currentTab.
        activity.openLink("https://www.energy-provider.example/app?endpoint=help")
        waitFor { activity.visibleFragment() is HelpFragment }
        activity.openLink("exampleenergy://readings")
        waitFor { activity.visibleFragment() is MainFragment && activity.currentTab() is MeterReadFragment }
        activity.openLink("https://www.energy-provider.example/app?endpoint=make-payment")
        waitFor { activity.visibleFragment() is MainFragment && activity.currentTab() is MakePaymentFragment }
    }

    @Test
    fun topUpLinkOpensTheTopUpTab() {
        // This test uses a different login from the default one; with that login, make-top-up
        // shows SpaygMainTopUpFragment as the current tab.
        val activity = startLoggedIn("sam.patel@example.com")
        activity.openLink("exampleenergy://make-top-up")
        waitFor { activity.currentTab() is SpaygMainTopUpFragment }
    }

    @Test
    fun linkBeforeLoginOpensItsScreenOnceLoggedIn() {
        // The link is in the launching intent, before anyone has logged in. The activity has to
        // keep it through the whole login and open help afterwards, which is why the wait below
        // has a larger limit.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("exampleenergy://help"))
        val activity = submitLogIn(activity = Robolectric.buildActivity(InitialActivity::class.java, intent).setup().get())
        waitFor(60_000) { activity.visibleFragment() is HelpFragment }
    }

    @Test
    fun linksChooseTheAccountFirstWithSeveralAccounts() {
        val activity = startLoggedIn("jordan.lee@example.com")
        // This login has several accounts, so the chooser shows after login; the first pick makes
        // account 10000003 active.
        chooseAccount(activity, "10000003")
        activity.addCamera()

        // A link without accountId brings the chooser back. Picking 100000005 opens the payment
        // tab with the "Account closing" banner for that account.
        activity.openLink("exampleenergy://make-payment")
        chooseAccount(activity, "100000005")
        waitFor { activity.currentTab() is MakePaymentFragment && activity.closedBanner() == "Account closing" }

        // With accountId in the link the chooser is skipped: the readings tab opens for 200003
        // with no banner, and no AccountSelectionFragment is left behind.
        activity.openLink("exampleenergy://readings?accountId=200003")
        waitFor { activity.currentTab() is MeterReadFragment && activity.closedBanner() == null }
        assertNull(activity.supportFragmentManager.findFragmentByTag(AccountSelectionFragment.Tag))
    }

    @Test
    fun linkParsingRules() {
        // The result is null whenever DeepLink.from rejects the link, so each assertNull below
        // names a form that must not parse.
        fun type(link: String) = DeepLink.from(Uri.parse(link))?.type
        assertEquals(DeepLinkType.BILL_SUMMARY, type("exampleenergy://bills/summary?displayNumber=B1&accountId=1"))
        // The rejected forms are a bill summary without accountId, a bills path without summary,
        // the bills endpoint over https, an https path with no endpoint parameter, an extra path
        // segment and another scheme.
        assertNull(type("exampleenergy://bills/summary?displayNumber=B1"))
        assertNull(type("exampleenergy://bills?displayNumber=B1&accountId=1"))
        assertNull(type("https://www.energy-provider.example/app?endpoint=bills&displayNumber=B1&accountId=1"))
        assertEquals(DeepLinkType.TOP_UP, type("https://www.energy-provider.example/app?endpoint=make-top-up"))
        assertNull(type("https://www.energy-provider.example/help"))
        assertNull(type("exampleenergy://help/extra"))
        assertNull(type("otherapp://help"))
        // Query parameters are kept in params, here a readings link's accountId.
        assertEquals("200003", DeepLink.from(Uri.parse("exampleenergy://readings?accountId=200003"))?.params?.get("accountId"))
    }
}
