package analyticsbridge

import android.os.Bundle

/**
 * Where app events are logged; the caller hands it in.
 */
interface DefaultEventConnector {
    fun logEvent(origin: String, name: String, params: Bundle)
}
