/*
 * Pairs each service type constant with its display string value.
 */
package com.solmenix.cxr.network.model

enum class MeterPointServiceType(val value: String) {
  SECURE("Secure"),

  LEGACY("Legacy")
}
