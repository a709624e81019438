package com.lorsatec.omguardmonitor.gcm.eventBus

/**
 * Shared payload: an int code, a status, and two untyped objects.
 */
open class BaseEvent {
    var event: Int = 0
    var responseStatus: Int = 0
    /**
     * The backticks are needed because object is a Kotlin keyword.
     */
    var `object`: Any? = null
    var object2: Any? = null
}
