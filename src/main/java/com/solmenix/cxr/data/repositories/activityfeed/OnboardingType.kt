/*
 * Names the three onboarding levels: full, partial or none.
 */
package com.solmenix.cxr.data.repositories.activityfeed

enum class OnboardingType {
    FULL,
    PARTIAL,
    NONE
}
