/*
 * Immutable holder of an account id, page number and optional filter names.
 */
package com.solmenix.cxr.network.model

data class ActivityFeedParameters constructor(
  val accountId: String,
  val currentPage: Int,
  val filters: List<String>?
)
