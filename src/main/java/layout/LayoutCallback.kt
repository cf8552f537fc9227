package layout

/**
 * Receives each window layout; the caller hands it in.
 */
interface LayoutCallback {
    fun accept(layout: Any?)
}
