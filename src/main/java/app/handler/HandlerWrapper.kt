package app.handler

import android.os.Handler

/**
 * Holds the handler that [MainHandlers] builds for the main looper.
 */
class HandlerWrapper(handler: Handler)
