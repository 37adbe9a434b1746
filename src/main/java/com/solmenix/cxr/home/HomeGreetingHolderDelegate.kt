/*
 * Reports the greeting row's help tap; the adapter implements it and forwards it.
 */
package com.solmenix.cxr.home

interface HomeGreetingHolderDelegate {
    fun greetingHelpButtonClicked()
}
