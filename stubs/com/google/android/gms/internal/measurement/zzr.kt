// Stand-in for the measurement library's log callback interface.
package com.google.android.gms.internal.measurement

interface zzr {
    fun zza(level: Int, message: String?, args: List<Any?>, fromService: Boolean, reported: Boolean)
}
