/*
 * Defines one event code, 1, which internal keeps visible only inside this module.
 */
package com.lorsatec.omguardmonitor.gcm.eventBus

class DeviceListCommandEvent: BaseEvent() {
    companion object {
        internal const val UPDATE_ADAPTER: Int  = 1
    }
}
