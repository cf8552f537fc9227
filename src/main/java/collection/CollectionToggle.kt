package collection

/**
 * A setting that turns data collection on or off; the caller hands it in.
 */
interface CollectionToggle {
    fun setEnabled(enabled: Boolean)
}
