/*
 * Declares a receiver that logs one app event taken from a Bundle.
 */
package appevents

import android.os.Bundle

interface AppEventListener {
    fun logAppEvent(bundle: Bundle)
}
