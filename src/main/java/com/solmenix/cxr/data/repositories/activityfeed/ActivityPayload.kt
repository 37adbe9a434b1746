/*
 * Memberless marker type for the type-specific content carried by an ActivityItem.
 */
package com.solmenix.cxr.data.repositories.activityfeed

interface ActivityPayload
