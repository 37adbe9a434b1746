package com.solmenix.cxr.data.repositories.activityfeed

import com.solmenix.cxr.accounts.AccountType
import com.solmenix.cxr.network.model.ActivityFeedParameters
import com.solmenix.cxr.network.model.SolmenixError

interface ActivityRepository {
    /**
     * Exactly one of these is expected per request. cacheFailure is separate from failure, which
     * carries an SolmenixError.
     */
    interface FeedCallBack {
        val cacheFailure: () -> Unit
        val success: (List<ActivityItem>) -> Unit
        val failure: (SolmenixError) -> Unit
    }

    /**
     * By default, cached data may be used.
     */
    fun getActivity(parameters: ActivityFeedParameters, useCache: Boolean = true, callback: FeedCallBack)

    fun setOnboardingShown(accountType: AccountType)

    /**
     * The result depends on the account type, which matches the per-type state set by
     * setOnboardingShown.
     */
    fun shouldShowOnboarding(accountType: AccountType): OnboardingType
}
