/*
 * Holds the integer codes that name each kind of control message exchanged with a device, kept in
 * a companion object so callers read them as ControlType.NAME without an instance. Most request
 * codes have a response code exactly one higher, for example GET_DEVINFO_REQ 5 and
 * GET_DEVINFO_RESP 6. Every member except PUSH_CAM_INDEX is a var with a private setter that
 * nothing here reassigns, so each keeps its initial value. None is const, so reads go through
 * getters at runtime rather than being inlined, and Java callers reach them as
 * ControlType.Companion.getNAME(). Several names share one value, so a received code cannot always
 * be mapped back to a single name.
 */
package com.lorsatec.sdk.p2p.device.io

/**
 * Has no instance members of its own; the class only carries the companion that holds the codes.
 */
class ControlType {
    companion object {
        /**
         * The only val in the list and the only code equal to 0; unlike every other member it has
         * no setter at all, not even a private one.
         */
        val PUSH_CAM_INDEX = 0
        /**
         * The stream codes 1 to 4 and the speaker codes 19 and 20 use START and STOP names rather
         * than REQ and RESP; their matching replies are the *_RESP codes further down,
         * VIDEO_START_RESP 192 through SPEAKER_STOP_RESP 197.
         */
        var VIDEO_START = 1
            private set
        var VIDEO_STOP = 2
            private set
        var AUDIO_START = 3
            private set
        var AUDIO_STOP = 4
            private set
        var GET_DEVINFO_REQ = 5
            private set
        var GET_DEVINFO_RESP = 6
            private set
        var PLAYBACK_CONTROL_REQ = 7
            private set
        var PLAYBACK_CONTROL_RESP = 8
            private set
        var PTZ_COMMAND = 9
            private set
        var LIST_EVENT_REQ = 10
            private set
        var LIST_EVENT_RESP = 11
            private set
        var EVENT_NOTIFY = 12
            private set
        /**
         * Value 1 is also VIDEO_START, so a when over incoming codes that lists VIDEO_START first
         * takes that branch for this code too; its request partner, DOWNLOAD_EVENT_REQ, is 188,
         * not 0.
         */
        var DOWNLOAD_EVENT_RESP = 1
            private set
        var GET_ON_OFF_VALUE_REQ = 17
            private set
        var GET_ON_OFF_VALUE_RESP = 18
            private set
        var SPEAKER_START = 19
            private set
        var SPEAKER_STOP = 20
            private set
        var SET_PASSWORD_REQ = 21
            private set
        var SET_PASSWORD_RESP = 22
            private set
        var GET_VIDEO_PARAMETER_REQ = 25
            private set
        var GET_VIDEO_PARAMETER_RESP = 26
            private set
        var LIST_WIFI_AP_REQ = 27
            private set
        var LIST_WIFI_AP_RESP = 28
            private set
        var SET_WIFI_REQ = 29
            private set
        var SET_WIFI_RESP = 30
            private set
        var GET_MOTION_DETECT_REQ = 33
            private set
        var GET_MOTION_DETECT_RESP = 34
            private set
        var FORMAT_EXT_STORAGE_REQ = 39
            private set
        var FORMAT_EXT_STORAGE_RESP = 40
            private set
        var MANU_REC_START = 41
            private set
        var SET_EMAIL_REQ = 43
            private set
        var SET_EMAIL_RESP = 44
            private set
        var GET_EMAIL_REQ = 45
            private set
        var GET_EMAIL_RESP = 46
            private set
        var AUTH_ADMIN_PASSWORD_REQ = 47
            private set
        var AUTH_ADMIN_PASSWORD_RESP = 48
            private set
        var SET_ADMIN_PASSWORD_REQ = 49
            private set
        var SET_ADMIN_PASSWORD_RESP = 50
            private set
        var PUSH_APP_UTC_TIME = 53
            private set
        var GET_TIMEZONE_REQ = 56
            private set
        var GET_TIMEZONE_RESP = 57
            private set
        var SET_DETECT_MODE_REQ = 65
            private set
        var SET_DETECT_MODE_RESP = 66
            private set
        var GET_DETECT_MODE_REQ = 67
            private set
        var GET_DETECT_MODE_RESP = 68
            private set
        var SET_APNS_SERVER_PUSH_REQ = 69
            private set
        var SET_APNS_SERVER_PUSH_RESP = 70
            private set
        var GET_APNS_SERVER_PUSH_REQ = 71
            private set
        var GET_APNS_SERVER_PUSH_RESP = 72
            private set
        var SET_RVDP_MELODY_VOLUME_REQ = 73
            private set
        var SET_RVDP_MELODY_VOLUME_RESP = 74
            private set
        var SET_MOTION_SENSITIVITY_REQ = 75
            private set
        var GET_MOTION_SENSITIVITY_REQ = 77
            private set
        var GET_MOTION_SENSITIVITY_RESP = 78
            private set
        /**
         * This group breaks the usual order: the RESP code 82 sits one below its REQ 83, and 84 is
         * a third code in the same group.
         */
        var GET_DEVICE_CUSTOM_INFO_RESP = 82
            private set
        var GET_DEVICE_CUSTOM_INFO_REQ = 83
            private set
        var GET_DEVICE_CUSTOM_INFO_RESP_COMPENSATE = 84
            private set
        var SEND_FIRMWARE_IMAGE_STATUS_REQ = 85
            private set
        var SEND_FIRMWARE_IMAGE_STATUS_RESP = 86
            private set
        var SET_RVDP_DOOR_BELL_REQ = 97
            private set
        var SET_RVDP_DOOR_BELL_RESP = 98
            private set
        var GET_ONET_DEVINFO_REQ = 100
            private set
        var GET_ONET_DEVINFO_RESP = 101
            private set
        var REMOVE_EVENT_LIST_REQ = 106
            private set
        var REMOVE_EVENT_LIST_RESP = 107
            private set
        var REMOVE_EVENT_REQ = 108
            private set
        var REMOVE_EVENT_RESP = 109
            private set
        var UPGRADE_FIRMWARE_REQ = 110
            private set
        var UPGRADE_FIRMWARE_RESP = 111
            private set
        var SET_TIMESTAMP_SWITCH_REQ = 112
            private set
        var SET_TIMESTAMP_SWITCH_RESP = 113
            private set
        var GET_TIMESTAMP_SWITCH_REQ = 114
            private set
        var GET_TIMESTAMP_SWITCH_RESP = 115
            private set
        /**
         * Written in hex: 0x80 is 128 and 0x81 is 129, between the decimal codes 115 and 142
         * around them.
         */
        var GET_VIDEO_BRIGHTNESS_REQ = 0x80
            private set
        var GET_VIDEO_BRIGHTNESS_RESP = 0x81
            private set
        var SET_RVDP_GATE_DOOR_REQ = 142
            private set
        var SET_RVDP_GATE_DOOR_RESP = 143
            private set
        var GET_RVDP_DOOR_BELL_REQ = 152
            private set
        var GET_RVDP_DOOR_BELL_RESP = 153
            private set
        var SET_RVDP_MELODY_TRACK_REQ = 154
            private set
        var SET_RVDP_MELODY_TRACK_RESP = 155
            private set
        var GET_RVDP_SWITCH_STATUS_REQ = 156
            private set
        var GET_RVDP_SWITCH_STATUS_RESP = 157
            private set
        var SET_MOTION_MASK_REQ = 160
            private set
        var SET_MOTION_MASK_RESP = 161
            private set
        var GET_MOTION_MASK_REQ = 162
            private set
        var GET_MOTION_MASK_RESP = 163
            private set
        var GET_CLOUD_LIMIT_REQ = 170
            private set
        var GET_CLOUD_LIMIT_RESP = 171
            private set
        var SET_CLOUD_PARM_REQ = 172
            private set
        var SET_CLOUD_PARM_RESP = 173
            private set
        var GET_CLOUD_PARM_REQ = 174
            private set
        var GET_CLOUD_PARM_RESP = 175
            private set
        /**
         * Shares value 173 with SET_CLOUD_PARM_RESP, so comparing a received 173 against both
         * names yields true for each.
         */
        var GET_PICTURE_RESP = 173
            private set
        var SET_RF_PAIRING_REQ = 176
            private set
        var SET_RF_PAIRING_RESP = 177
            private set
        var SET_RF_ADD_DEVICE_REQ = 178
            private set
        var SET_RF_ADD_DEVICE_RESP = 179
            private set
        var GET_RF_DEVICE_LIST_REQ = 180
            private set
        var GET_RF_DEVICE_LIST_RESP = 181
            private set
        var SET_ARM_REQ = 186
            private set
        var SET_ARM_RESP = 187
            private set
        var GET_ARM_REQ = 188
            private set
        var GET_ARM_RESP = 189
            private set
        /**
         * RECORD_START 180 and RECORD_STOP 181 have the same values as GET_RF_DEVICE_LIST_REQ and
         * GET_RF_DEVICE_LIST_RESP just above.
         */
        var RECORD_START = 180
            private set
        var RECORD_STOP = 181
            private set
        /**
         * 188 is also GET_ARM_REQ; the download pair is not adjacent, since DOWNLOAD_EVENT_RESP is
         * 1.
         */
        var DOWNLOAD_EVENT_REQ = 188
            private set
        var EXTERN_GPIO_CTRL_REQ = 192
            private set
        var EXTERN_GPIO_CTRL_RESP = 193
            private set
        var SET_RVDP_EXTERN_RELAY_REQ = 194
            private set
        var SET_RVDP_EXTERN_RELAY_RESP = 195
            private set
        var GET_RVDP_EXTERN_RELAY_REQ = 196
            private set
        var GET_RVDP_EXTERN_RELAY_RESP = 197
            private set
        var SET_AUDIO_SETTING_REQ = 198
            private set
        var SET_AUDIO_SETTING_RESP = 199
            private set
        var GET_AUDIO_SETTING_REQ = 200
            private set
        var GET_AUDIO_SETTING_RESP = 201
            private set
        var SET_WIFI_EXTERN_REQ = 202
            private set
        var SET_WIFI_EXTERN_RESP = 203
            private set
        var GET_WIFI_EXTERN_REQ = 204
            private set
        var GET_WIFI_EXTERN_RESP = 205
            private set
        /**
         * These six codes, 192 to 197, repeat in order the values of EXTERN_GPIO_CTRL_REQ through
         * GET_RVDP_EXTERN_RELAY_RESP; for example AUDIO_START_RESP 194 equals
         * SET_RVDP_EXTERN_RELAY_REQ 194.
         */
        var VIDEO_START_RESP = 192
            private set
        var VIDEO_STOP_RESP = 193
            private set
        var AUDIO_START_RESP = 194
            private set
        var AUDIO_STOP_RESP = 195
            private set
        var SPEAKER_START_RESP = 196
            private set
        var SPEAKER_STOP_RESP = 197
            private set
        /**
         * VIDEO_BUSY_RESP 204 and AUDIO_BUSY_RESP 205 equal GET_WIFI_EXTERN_REQ and
         * GET_WIFI_EXTERN_RESP.
         */
        var VIDEO_BUSY_RESP = 204
            private set
        var AUDIO_BUSY_RESP = 205
            private set
        /**
         * In decimal 0xD0 to 0xD3 are 208 to 211, the same values as DOOR_OPEN_REQ through
         * DOOR_OPEN_WITHOUT_POWER_RESP below; the siren codes 0xD4 to 0xD6 are 212 to 214.
         */
        var SET_LIGHTING_SETTING_REQ = 0xD0
            private set
        var SET_LIGHTING_SETTING_RESP = 0xD1
            private set
        var GET_LIGHTING_SETTING_REQ = 0xD2
            private set
        var GET_LIGHTING_SETTING_RESP = 0xD3
            private set
        /**
         * SIREN_SING at 212 has no response code of its own; the status request and response pair
         * follows at 213 and 214.
         */
        var SIREN_SING = 0xD4
            private set
        var SIREN_GET_STATUS_REQ = 0xD5
            private set
        var SIREN_GET_STATUS_RESP = 0xD6
            private set
        var DOOR_OPEN_REQ = 208
            private set
        var DOOR_OPEN_RESP = 209
            private set
        var DOOR_OPEN_WITHOUT_POWER_REQ = 210
            private set
        var DOOR_OPEN_WITHOUT_POWER_RESP = 211
            private set
        var APP_LINK_REQ = 222
            private set
        var APP_LINK_RESP = 223
            private set
        var POWER_TYPE_REQ = 224
            private set
        var POWER_TYPE_RESP = 225
            private set
        var SET_DOORBELL_SETTING_REQ = 230
            private set
        var SET_DOORBELL_SETTING_RESP = 231
            private set
        var GET_EXT_SETTING_REQ = 234
            private set
        var GET_EXT_SETTING_RESP = 235
            private set
        var UPLOAD_FILE_START_REQ = 238
            private set
        var UPLOAD_FILE_START_RESP = 239
            private set
        var UPLOAD_FILE_TRANSFER_REQ = 240
            private set
        var UPLOAD_FILE_TRANSFER_RESP = 241
            private set
        var UPLOAD_START_FW_UPGRADE_REQ = 244
            private set
        var UPLOAD_START_FW_UPGRADE_RESP = 245
            private set
        /**
         * SET_RELAY_TIME_RESP at 255 is the largest code that fits in one unsigned byte; every
         * code from the RF433 pair at 256 onward needs more than eight bits.
         */
        var SET_RELAY_TIME_REQ = 254
            private set
        var SET_RELAY_TIME_RESP = 255
            private set
        var SET_RF433_DOOR_CHIME_TRACK_REQ = 256
            private set
        var SET_RF433_DOOR_CHIME_TRACK_RESP = 257
            private set
        /**
         * The OPTEX_RF codes run from 260 to 275 as REQ and RESP pairs, each with an even REQ and
         * the odd RESP one above it, for example OPTEX_RF_PAIRING_REQ 262 and
         * OPTEX_RF_PAIRING_RESP 263.
         */
        var OPTEX_RF_GET_DC_INFO_REQ = 260
            private set
        var OPTEX_RF_GET_DC_INFO_RESP = 261
            private set
        var OPTEX_RF_PAIRING_REQ = 262
            private set
        var OPTEX_RF_PAIRING_RESP = 263
            private set
        var OPTEX_RF_LEARNING_REQ = 264
            private set
        var OPTEX_RF_LEARNING_RESP = 265
            private set
        var OPTEX_RF_SET_DC_TRACK_REQ = 266
            private set
        var OPTEX_RF_SET_DC_TRACK_RESP = 267
            private set
        var OPTEX_RF_SET_DC_RELAY_TIME_REQ = 268
            private set
        var OPTEX_RF_SET_DC_RELAY_TIME_RESP = 269
            private set
        var OPTEX_RF_OPEN_DC_LOCK_REQ = 270
            private set
        var OPTEX_RF_OPEN_DC_LOCK_RESP = 271
            private set
        var OPTEX_RF_SET_DC_NAME_REQ = 272
            private set
        var OPTEX_RF_SET_DC_NAME_RESP = 273
            private set
        var OPTEX_RF_DELETE_DEVICE_REQ = 274
            private set
        var OPTEX_RF_DELETE_DEVICE_RESP = 275
            private set
        /**
         * Stands alone at 281 with no REQ partner, and sits above the last OPTEX_RF pair ending at
         * 275.
         */
        var OPTEX_EXT_POWER_STATUS_RESP = 281
            private set
        /**
         * 0x8000 is 32768, a value with only bit 15 set, far above 281, the highest other code
         * here.
         */
        var NETWORK_EXTEND_INFO = 0x8000
            private set
    }
}
