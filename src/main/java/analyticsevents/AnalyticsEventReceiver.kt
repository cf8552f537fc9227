package analyticsevents

/**
 * Marks a receiver of analytics events.
 */
interface AnalyticsEventReceiver
