/*
 * Codes for the event field; NOTIFICATION_BACK equals that field's default, 0.
 */
package com.lorsatec.omguardmonitor.gcm.eventBus

class AppSettingsEvent: BaseEvent() {

    companion object {
        const val BACK_PRESS: Int = -1
        const val NOTIFICATION_BACK: Int = 0
        const val PRIVACY_POLICY_BACK: Int = 1
        const val ABOUT_BACK: Int = 10
    }
}
