/*
 * Base payload for the event bus: an int code, a response status and two untyped objects.
 */
package com.lorsatec.omguardmonitor.gcm.eventBus

open class BaseEvent {
    /**
     * These JvmName renames free the getEvent/setEvent and getObject/setObject signatures for the
     * explicit functions below.
     */
    @get:JvmName("event") @set:JvmName("event")
    var event: Int = 0
    var responseStatus: Int = 0
    @get:JvmName("object") @set:JvmName("object")
    var `object`: Any? = null
    var object2: Any? = null

    // Java-style accessors, as the callers write them.
    fun getEvent(): Int = event
    fun setEvent(value: Int) { event = value }
    fun getObject(): Any? = `object`
    fun setObject(value: Any?) { `object` = value }
}
