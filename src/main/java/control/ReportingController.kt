package control

/**
 * Guards the reporting [settings]; [checkState] throws when they may not change now. The caller hands it in.
 */
interface ReportingController {
    val settings: Any?

    fun checkState()
}
