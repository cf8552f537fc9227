/*
 * Holds the values that token callbacks work on: a scheduler around a TokenRefresher, session info
 * carrying a token and a user, and carriers for a response's JSON, a user's app name and a
 * session's user.
 */
package authimpl

import android.os.Handler
import android.util.Log
import measurement.LogChannel

class RecaptchaConfigException(message: String?) : Exception(message)

class RefreshScheduler(val refresher: TokenRefresher)

class SessionInfo {
    var token: String? = null
    var user: Any? = null
}

/**
 * Refreshes a token after [delaySeconds]: [handler] runs [refreshTask] when the delay is posted.
 */
class TokenRefresher(var delaySeconds: Long, val handler: Handler, val refreshTask: Runnable) {
    var nextRefreshMillis: Long = 0

    companion object {
        @JvmField
        val logger = LogChannel(Log.VERBOSE, tag = "TokenRefresher")
    }
}

class TokenResponse(val json: String, error: Any?, expiry: Any?)

class UserImpl(val appName: String)

class UserSession(val user: Any?)
