// Stand-in for the sign-in service's client (a plain stand-in): one per app, with a backend that keeps
// what it was sent and sends nothing anywhere.
package com.google.firebase.auth

import auth.CodeSettings
import core.CoreApp
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor(@JvmField val app: CoreApp) {
    /** The language code, or null when none was set. */
    @JvmField
    var languageCode: String? = null

    @JvmField
    val backend = Backend()

    class Backend {
        val sent = mutableListOf<List<Any?>>()

        fun zza(app: CoreApp, settings: CodeSettings?, token: String?): Task<Void?> {
            sent += listOf(app, settings, token)
            return Tasks.forResult(null)
        }
    }

    companion object {
        private val instances = HashMap<CoreApp, FirebaseAuth>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: CoreApp): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth(app) }
    }
}
