// Stand-in for the billing service's helper (a plain stand-in): reads the response code that a result
// intent carries and logs warnings. It grants nothing.
package com.google.android.gms.internal.play_billing

import android.content.Intent
import android.util.Log
import com.android.billingclient.api.BillingResult

object zze {
    /** The billing service's error code, given when an intent carries no response code. */
    const val ERROR = 6

    @JvmStatic
    fun zzf(intent: Intent?, tag: String): BillingResult {
        val extras = intent?.extras
        if (extras == null) zzl(tag, "Got null intent or no extras")
        return BillingResult(extras?.getInt("RESPONSE_CODE", ERROR) ?: ERROR)
    }

    @JvmStatic
    fun zzl(tag: String, message: String) {
        Log.w(tag, message)
    }
}
