/*
 * Throwable carrying a SolmenixError; extends Error, so Exception handlers miss it.
 */
package com.solmenix.cxr.network.model

class SolmenixErrorException(val error: SolmenixError) : Error()
