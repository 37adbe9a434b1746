// Stand-in for the Google Pay wallet API, which no registry serves: only the members this app calls.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import java.lang.reflect.InvocationTargetException

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    private const val EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status"

    /**
     * Once the task completes (on the main thread), the activity's onActivityResult gets
     * RESULT_OK with the payment data, or RESULT_CANCELED with no data when there is none.
     */
    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            if (activity.isFinishing) return@addOnCompleteListener
            val data = if (done.isSuccessful) done.result?.putInto(Intent()) else null
            val resultCode = if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
            // onActivityResult is protected, so it is reached through reflection; the call still
            // dispatches to the activity's override.
            try {
                Activity::class.java
                    .getDeclaredMethod("onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
                    .apply { isAccessible = true }
                    .invoke(activity, requestCode, resultCode, data)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }

    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)
}
