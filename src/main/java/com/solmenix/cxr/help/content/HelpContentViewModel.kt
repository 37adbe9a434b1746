/*
 * Holds the HelpContent shown on a help screen and turns it into display values. The title and
 * icon URL fall back to empty strings, and getSections builds up to two titled sections of
 * subjects.
 */
package com.solmenix.cxr.help.content

import androidx.lifecycle.ViewModel
import com.solmenix.cxr.SolmenixApplication
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.HelpContent

class HelpContentViewModel : ViewModel() {

    /**
     * Set this before calling the getters; while it is null they return empty values.
     */
    var helpContent: HelpContent? = null

    fun getTitleText(): String {
        return helpContent?.name ?: ""
    }

    fun getIconUrl(): String {
        return helpContent?.smallImage ?: ""
    }

    /**
     * Sections come in a fixed order, FAQs first and then related FAQs. A null or empty list is
     * skipped, so no content gives an empty result. Titles are read from string resources through
     * the application singleton.
     */
    fun getSections(): List<HelpContentSection> {
        val app = SolmenixApplication.getInstance()

        val sections = ArrayList<HelpContentSection>()
        helpContent?.let { helpContent ->
            helpContent.subjects?.let { subjects ->
                if (subjects.isNotEmpty()) {
                    val sectionName =
                        app.resources.getString(R.string.faqs)

                    sections.add(HelpContentSection(sectionName, helpContent.subjects))
                }
            }
            helpContent.relatedSubjects?.let { relatedSubjects ->
                if (relatedSubjects.isNotEmpty()) {
                    val sectionName: String =
                        app.resources.getString(R.string.related_faqs)

                    sections.add(HelpContentSection(sectionName, helpContent.relatedSubjects))
                }
            }
        }

        return sections.toList()

    }

}
