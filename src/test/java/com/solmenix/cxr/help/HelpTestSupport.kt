package com.solmenix.cxr.help

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.AppTest
import com.solmenix.cxr.R
import com.solmenix.cxr.help.content.HelpContentFragment
import com.solmenix.cxr.main.openLink
import com.solmenix.cxr.meterread.fragment

fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

/** The row showing the text, itself a TextView or holding one as R.id.textView. */
fun RecyclerView.row(text: String): View = rows().first { row ->
    (row as? TextView)?.text == text || row.findViewById<TextView>(R.id.textView)?.text == text
}

fun FragmentActivity.helpGrid(): RecyclerView? = fragment<HelpFragment>()?.view?.findViewById(R.id.recyclerView)

fun FragmentActivity.helpTopics(): RecyclerView? = fragment<HelpContentFragment>()?.view?.findViewById(R.id.helpTopicRecyclerView)

/** Opens help from its deep link and the help content with the name. */
fun AppTest.openHelpContent(activity: FragmentActivity, name: String) {
    activity.openLink("exampleenergy://help")
    waitFor { activity.helpGrid()?.rows()?.any { it.findViewById<TextView>(R.id.textView)?.text == name } == true }
    activity.helpGrid()!!.row(name).performClick()
    waitFor { activity.helpTopics()?.childCount ?: 0 > 1 }
}
