/*
 * Callback through which a subject row reports the subject text tapped.
 */
package com.solmenix.cxr.reportproblem.problemsubject

interface SelectedSubjectDelegate {
    fun contentClicked(item: String)
}
