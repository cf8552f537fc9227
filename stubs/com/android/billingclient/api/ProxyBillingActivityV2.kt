// Stand-in for the billing library's proxy activity: an Activity holding the receiver of its result.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver

class ProxyBillingActivityV2 : Activity() {
    @JvmField
    var resultReceiver: ResultReceiver? = null
}
