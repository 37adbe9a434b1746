/*
 * Greeting row contract; the adapter passes possibly null greeting text on bind.
 */
package com.solmenix.cxr.home

interface HomeGreetingHolder {
    fun setGreeting(greeting: String?)
}
