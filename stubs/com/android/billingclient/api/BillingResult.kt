// Stand-in for the billing library's result: the response code that a billing call ended with.
package com.android.billingclient.api

class BillingResult(val responseCode: Int)
