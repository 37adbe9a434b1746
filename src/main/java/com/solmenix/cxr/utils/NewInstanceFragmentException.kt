package com.solmenix.cxr.utils

/**
 * Exception thrown when instantiating fragments without using the newInstance method.
 */
class NewInstanceFragmentException : Exception() {
    /**
     * The message is fixed and the same for every throw. No cause is carried.
     */
    override val message = "You need to use the new instance method to create fragments"
}
