/*
 * One titled group of subjects, which the adapter renders as a header row followed by its subject
 * rows.
 */
package com.solmenix.cxr.help.content

import com.solmenix.cxr.network.model.HelpSubject

data class HelpContentSection(
    val title: String,
    val items: List<HelpSubject>
)
