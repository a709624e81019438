/*
 * Lists the int codes a WizardFlowEvent carries in its event field, with each name prefix given
 * its own numeric band, mostly with gaps between bands. The values are distinct within this object
 * but overlap those of the other event classes; 10, for instance, is SELECT_DS_BACK in
 * DISetupEvent and TURN_ON_DEVICE_2_AP_MODE_BACK here. A receiver therefore needs the event's
 * class before it reads the code.
 */
package com.lorsatec.omguardmonitor.gcm.eventBus

class WizardFlowEvent: BaseEvent() {
    companion object {
        const val BACK_PRESS: Int = -1

        /**
         * HOME_BACK equals BaseEvent's default event value, 0, so an event whose code was never
         * set matches it.
         */
        const val HOME_BACK: Int = 0
        const val HOME_ADD_NEW_DEVICE: Int  = 1
        const val HOME_SEARCH_EXIST_DEVICE: Int = 2
        const val HOME_MANUAL_INPUT: Int = 3

        const val TURN_ON_DEVICE_BACK: Int = 7
        const val TURN_ON_DEVICE_YES: Int = 8
        const val TURN_ON_DEVICE_NO: Int = 9

        const val TURN_ON_DEVICE_2_AP_MODE_BACK: Int = 10
        const val TURN_ON_DEVICE_2_AP_MODE_YES: Int = 11
        const val TURN_ON_DEVICE_2_AP_MODE_NO: Int = 12

        const val HOW_TO_LED_STATUS_BACK: Int = 15
        const val HOW_TO_LED_STATUS_OK: Int = 16

        /**
         * This has no declared type, but it is still an Int, inferred from the constant 20.
         */
        const val SEARCH_AND_CONNECT_DEVICE_BACK = 20
        const val SEARCH_AND_CONNECT_DEVICE_CANCEL: Int = 21
        const val SEARCH_AND_CONNECT_DEVICE_SUCCESSFUL: Int = 22
        const val SEARCH_AND_CONNECT_DEVICE_FAIL: Int = 23

        const val SELECT_DEVICE_NAME_BACK: Int = 30
        const val SELECT_DEVICE_NAME_NEXT: Int = 31
        const val SELECT_DEVICE_NAME_MANUAL_INPUT: Int = 32

        const val MANUAL_INPUT_DEVICE_NAME_BACK: Int = 35
        const val MANUAL_INPUT_DEVICE_NAME_NEXT: Int = 36

        const val SETUP_NETWORK_BACK: Int = 40
        const val SETUP_NETWORK_OK: Int = 41

        const val SETUP_CAMERA_BACK: Int = 50
        /**
         * This band mixes its one success code, 54, in among failure codes 51 to 56, so a receiver
         * cannot tell success by range and must compare exact values.
         */
        const val SETUP_CAMERA_FAIL_TO_FOUND_DID: Int = 51
        const val SETUP_CAMERA_FAIL_TO_SEND_HTTP: Int = 52
        const val SETUP_CAMERA_FAIL_TO_CONNECT_WIFI_AP: Int = 53
        const val SETUP_CAMERA_SUCCESSFUL: Int = 54
        const val SETUP_CAMERA_FAIL_TO_CONNECT_DEVICE: Int = 55
        const val SETUP_CAMERA_FAIL_EXISTED_DEVICE: Int = 56

        const val SETUP_CAMERA_SUCCESSFUL_BACK: Int = 60
        const val SETUP_CAMERA_SUCCESSFUL_OK: Int = 61

        const val SETUP_CAMERA_FAIL_BACK: Int = 65
        const val SETUP_CAMERA_FAIL_NEXT: Int = 66

        const val MANUAL_INPUT_DEVICE_ID_BACK: Int = 70
        const val MANUAL_INPUT_DEVICE_ID_NEXT: Int = 71

        const val SEARCH_SPECIFIED_DEVICE_BACK: Int = 75
        const val SEARCH_SPECIFIED_DEVICE_CANCEL: Int  = 76
        const val SEARCH_SPECIFIED_DEVICE_SUCCESSFUL: Int = 77
        const val SEARCH_SPECIFIED_DEVICE_FAIL: Int = 78

        const val SEARCH_EXIST_DEVICE_BACK: Int = 80
        const val SEARCH_EXIST_DEVICE_MANUAL_INPUT: Int  = 81
        const val SEARCH_EXIST_DEVICE_NEXT: Int = 82
        const val SEARCH_EXIST_DEVICE_CANCEL: Int  = 83
        /**
         * AGAIN fills 84, and the next band starts at 85, so this band has no spare value.
         */
        const val SEARCH_EXIST_DEVICE_AGAIN: Int = 84

        const val SELECT_EXIST_DEVICE_NAME_BACK: Int = 85
        const val SELECT_EXIST_DEVICE_NAME_NEXT: Int = 86
        const val SELECT_EXIST_DEVICE_NAME_MANUAL_INPUT: Int  = 87

        const val MANUAL_INPUT_DEVICE_NAME_2_BACK: Int = 90
        const val MANUAL_INPUT_DEVICE_NAME_2_NEXT: Int = 91

        const val INPUT_DEVICE_PASSWORD_BACK: Int = 95
        const val INPUT_DEVICE_PASSWORD_NEXT: Int = 96

        /**
         * 100 and 101 are the highest codes. Every value in this object is distinct when checked
         * across all bands.
         */
        const val MANUAL_INPUT_EXIST_DEVICE_ID_BACK: Int = 100
        const val MANUAL_INPUT_EXIST_DEVICE_ID_NEXT: Int = 101
    }
}
