package com.solmenix.cxr.bills

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.bills.history.BillsViewModel
import com.solmenix.cxr.bills.summary.BillSummaryViewModel
import com.solmenix.cxr.main.MainFragment
import com.solmenix.cxr.main.shownTexts
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/** The tab fragment MainFragment shows. */
fun FragmentActivity.visibleTab(): Fragment? =
    (supportFragmentManager.findFragmentByTag(MainFragment.tag) as? MainFragment)?.activeFragment

/** Scrolls a list to each row in turn and returns the rows' texts. */
fun AppTest.rowTexts(list: RecyclerView): List<List<String>> = (0 until list.adapter!!.itemCount).map { position ->
    list.scrollToPosition(position)
    waitFor { list.findViewHolderForAdapterPosition(position) != null }
    list.findViewHolderForAdapterPosition(position)!!.itemView.shownTexts()
}

/** Scrolls a list to a row and returns its view. */
fun AppTest.row(list: RecyclerView, position: Int): View {
    list.scrollToPosition(position)
    waitFor { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Midnight UTC, the given number of days before today: the seed's "@-Nd" dates. */
fun daysAgo(days: Long): Date = Date.from(Instant.now().truncatedTo(ChronoUnit.DAYS).minus(days, ChronoUnit.DAYS))

/** A date as the app shows it in the test locale (en_US). */
fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(date)

/**
 * billsModule registers the bill screens' view models from inside its own definition, so the
 * reload AppTest makes from the second test on registers nothing: they are loaded here when missing.
 */
fun loadBillViewModels() {
    if (GlobalContext.get().koin.rootScope.beanRegistry.findDefinition(clazz = BillsViewModel::class) == null) {
        loadKoinModules(module {
            viewModel { BillsViewModel(get(), get(), get(), get()) }
            viewModel { BillSummaryViewModel(get(), get(), get(), get()) }
        })
    }
}

/** Runs the main looper for a while, for checks that something does not happen. */
fun AppTest.idle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    waitFor(millis + 5_000) { System.currentTimeMillis() > end }
}

