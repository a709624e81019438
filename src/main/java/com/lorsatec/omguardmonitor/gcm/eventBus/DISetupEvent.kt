/*
 * Lists the int codes a DISetupEvent carries in its event field. Codes sit in numeric bands by
 * name prefix, mostly with gaps between bands. They are unique only within this object: the same
 * number means a different step in the other event classes, so a receiver has to check the event's
 * class before comparing codes.
 */
package com.lorsatec.omguardmonitor.gcm.eventBus

class DISetupEvent: BaseEvent() {

    companion object {
        const val BACK_PRESS: Int = -1

        const val SELECT_DS_BACK: Int = 10
        const val SELECT_DS_NEXT: Int = 11

        /**
         * DI_LIST_BACK equals BaseEvent's default event value, 0, so an event posted without its
         * code set reads as this one.
         */
        const val DI_LIST_BACK: Int = 0
        const val DI_LIST_FETCH_DI_LIST: Int = 1
        const val DI_LIST_FETCH_DI_LIST_RESP: Int = 2
        const val DI_LIST_FETCH_NEW_DI: Int = 3
        const val DI_LIST_EDIT_DI: Int = 4
        const val DI_LIST_CHIME_TONE: Int = 5
        const val DI_LIST_UNLOCK_SETTING: Int = 6

        const val DI_PAIRING_BACK: Int = 20
        const val DI_PAIRING_START_PAIRING: Int = 21
        const val DI_PAIRING_START_PAIRING_RESP: Int = 22
        const val DI_PAIRING_SUCCESSFUL: Int = 23
        const val DI_PAIRING_FAIL: Int = 24

        /**
         * 30 is followed at once by the DI_SELECT_NAME_ band at 31, so this band has no free value
         * after it.
         */
        const val DI_PAIRING_SUCCESSFUL_NEXT: Int = 30

        const val DI_SELECT_NAME_BACK: Int = 31
        const val DI_SELECT_SET_DI_NAME: Int = 32
        const val DI_SELECT_NAME_NEXT: Int = 33
        const val DI_SELECT_NAME_CUSTOM: Int = 34

        /**
         * These take 35 and 36, right after the name band's 34 rather than next to DI_PAIRING_FAIL
         * at 24, so numeric order does not follow the name prefixes.
         */
        const val DI_PAIRING_FAIL_BACK: Int = 35
        const val DI_PAIRING_FAIL_DI_LIST: Int = 36

        const val MANUAL_INPUT_DI_NAME_BACK: Int = 40
        const val MANUAL_INPUT_DI_NAME_SET_DI_NAME: Int = 41
        const val MANUAL_INPUT_DI_NAME_SET_DI_NAME_RESP: Int = 42
        const val MANUAL_INPUT_DI_NAME_NEXT: Int = 43

        const val DI_NAME_EDIT_BACK: Int = 45
        const val DI_NAME_EDIT_SET_DI_NAME: Int = 46
        const val DI_NAME_EDIT_SET_DI_NAME_RESP: Int = 47
        const val DI_NAME_EDIT_SAVE: Int = 48

        const val ADD_DI_SUCCESSFUL_DI_LIST: Int = 50

        /**
         * 56 and 57 are unused, so a new code in this band can take one of them without a clash.
         */
        const val DI_DELETING_OK: Int = 55
        const val DI_DELETING_SUCCESSFUL_OK: Int = 58

        const val EDIT_DI_BACK: Int = 60
        const val EDIT_DI_FETCH_DI_LIST: Int = 61
        const val EDIT_DI_FETCH_DI_LIST_RESP: Int = 62
        const val EDIT_DI_DELETE_DI: Int = 63
        const val EDIT_DI_DELETE_DI_RESP: Int = 64
        const val EDIT_DI_DELETE_DI_OK: Int = 65
        const val EDIT_DI_EDIT_DI_NAME: Int = 66

        const val CHIME_TONE_BACK: Int = 70
        const val CHIME_TONE_TEST: Int = 71
        const val CHIME_TONE_CANCEL: Int = 72
        const val CHIME_TONE_OK: Int = 73

        const val SELECT_UNLOCK_DI_BACK: Int = 80
        const val SELECT_UNLOCK_DI_CANCEL: Int  = 81
        const val SELECT_UNLOCK_DI_OK: Int = 82

        const val UNLOCK_DURATION_TIME_BACK: Int  = 85
        const val UNLOCK_DURATION_TIME_TEST: Int = 86
        const val UNLOCK_DURATION_TIME_CANCEL: Int = 87
        const val UNLOCK_DURATION_TIME_OK: Int  = 88
        /**
         * 89 is the highest code here, and each value in this object is distinct when checked
         * across all bands.
         */
        const val UNLOCK_DURATION_TIME_BACK_HOME: Int = 89
    }
}
