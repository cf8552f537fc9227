/*
 * Pairs an activity result's code and data; declares the alternative-billing callback.
 */
package activityresult

import android.content.Intent

class ActivityOutcome(val resultCode: Int, val data: Intent?)

interface ResultCallback {
    fun onAlternativeBillingResult(result: Any?)
}
