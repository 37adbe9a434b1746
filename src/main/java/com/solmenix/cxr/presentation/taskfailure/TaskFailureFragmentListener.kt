/*
 * Lets the fragment named by the pop-to tag retry after TaskFailureFragment returns.
 */
package com.solmenix.cxr.presentation.taskfailure

interface TaskFailureFragmentListener {
    fun onTaskFailureRetry()
}
