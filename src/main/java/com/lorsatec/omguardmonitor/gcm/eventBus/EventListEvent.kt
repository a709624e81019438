/*
 * Defines only BACK_PRESS, -1, the same value the other event classes give it.
 */
package com.lorsatec.omguardmonitor.gcm.eventBus

class EventListEvent: BaseEvent() {

    companion object {
        const val BACK_PRESS: Int = -1
    }
}
