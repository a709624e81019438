/*
 * Integer codes for advanced-setting events, with commands in the first block, their replies in
 * the second, and result statuses in the last two. Every command has an odd code, and its reply is
 * the next even number: for example SET_WIFI 13 is answered by SET_WIFI_RESULT 14, and
 * UPDATE_FIRMWARE 53 by UPDATE_FIRMWARE_RESULT 54. The codes 7 and 8 are used by neither block.
 * Result statuses are a separate set of numbers that overlap the event codes, so a value has to be
 * read as an event or as a status from where it appears.
 */
package com.lorsatec.omguardmonitor.gcm.old;

/**
 * The codes are public constants here, and the event and its payload travel through the BaseEvent
 * that this class extends.
 */
public class FragmentScAdvancedSettingCommandEvent extends BaseEvent {
    // Command
    public static final int SET_ADMIN_PASSWORD = 1;
    public static final int SET_DEVICE_SECURITY_CODE = 3;
    public static final int SET_ENVIRONMENT_MODE = 9;
    public static final int SET_POWER_SAVING_TIME = 11;
    public static final int SET_WIFI = 13;
    public static final int SET_NOTIFY_ENABLE = 15;
    public static final int SET_MOTION_DETECTION = 17;
    public static final int SET_NIGHT_MODE = 19;
    public static final int SET_OVERWRITE_SD_CARD = 21;
    public static final int SET_RECORD_MODE = 23;
    public static final int SET_VIDEO_FRAMERATE = 25;
    public static final int SET_VIDEO_RESOLUTION = 27;
    /**
     * Out of numeric order in the list, but it still follows the odd-command rule, and its reply
     * is 6.
     */
    public static final int GET_DEVICE_INFOMATION = 5;
    public static final int SET_BRIGHTNESS = 29;
    public static final int SET_RECORD_CYCLE_TIME = 31;
    public static final int SET_DOORBELL_RINGTONE = 33;
    public static final int SET_DOORBELL_VOLUME = 35;
    public static final int SET_RELAY_TRIGGER_LOCK_1 = 37;
    public static final int SET_RELAY_TRIGGER_LOCK_2 = 39;
    public static final int SET_RELAY_TRIGGER_DOORBELL = 41;
    public static final int SCAN_WIFI = 43;
    public static final int BACK = 45;
    public static final int GET_LOCAL_FIRMWARE_UPDATE_INFO = 47;
    public static final int CHECK_REMOTE_FIRMWARE_UPDATE_INFO = 49;
    public static final int DOWNLOAD_REMOTE_FIRMWARE = 51;
    /**
     * Listed before 55 and 53, yet it is the highest command code, with a reply of 58.
     */
    public static final int GET_NETWORK_EXTEND_INFO = 57;
    public static final int SET_DEVICE_REMOTE_ACCESS = 55;
    public static final int UPDATE_FIRMWARE = 53;

    // Command Result
    public static final int SET_ADMIN_PASSWORD_RESULT = 2;
    public static final int SET_DEVICE_SECURITY_CODE_RESULT = 4;
    public static final int GET_DEVICE_INFOMATION_RESULT = 6;
    public static final int SET_ENVIRONMENT_MODE_RESULT = 10;
    public static final int SET_POWER_SAVING_TIME_RESULT = 12;
    public static final int SET_WIFI_RESULT = 14;
    public static final int SET_NOTIFY_ENABLE_RESULT = 16;
    public static final int SET_MOTION_DETECTION_RESULT = 18;
    public static final int SET_NIGHT_MODE_RESULT = 20;
    public static final int SET_OVERWRITE_SD_CARD_RESULT = 22;
    public static final int SET_RECORD_MODE_RESULT = 24;
    public static final int SET_VIDEO_FRAMERATE_RESULT = 26;
    public static final int SET_VIDEO_RESOLUTION_RESULT = 28;
    public static final int SET_BRIGHTNESS_RESULT = 30;
    public static final int SET_RECORD_CYCLE_TIME_RESULT = 32;
    public static final int SET_DOORBELL_RINGTONE_RESULT = 34;
    public static final int SET_DOORBELL_VOLUME_RESULT = 36;
    public static final int SET_RELAY_TRIGGER_LOCK_1_RESULT = 38;
    public static final int SET_RELAY_TRIGGER_LOCK_2_RESULT = 40;
    public static final int SET_RELAY_TRIGGER_DOORBELL_RESULT = 42;
    public static final int SCAN_WIFI_RESULT = 44;
    public static final int BACK_RESULT = 46;
    public static final int GET_LOCAL_FIRMWARE_UPDATE_INFO_RESULT = 48;
    public static final int CHECK_REMOTE_FIRMWARE_UPDATE_INFO_RESULT = 50;
    public static final int DOWNLOAD_REMOTE_FIRMWARE_RESULT = 52;
    public static final int UPDATE_FIRMWARE_RESULT = 54;
    public static final int SET_DEVICE_REMOTE_ACCESS_RESULT = 56;
    public static final int GET_NETWORK_EXTEND_INFO_RESULT = 58;

    /**
     * Negative statuses report failures, from unfilled fields and mismatched passwords through to
     * failed firmware steps.
     */
    public static final int RESULT_ALL_COLUMNS_NEED_TO_BE_FILLED = -1;
    public static final int RESULT_NEW_PASSWORD_DO_NOT_MATCH = -2;
    public static final int RESULT_FAIL_SET_ADMIN_PASSWORD = -3;
    public static final int RESULT_FAIL_SET_DEVICE_SECURITY_CODE = -4;
    public static final int RESULT_FAIL_CHECK_REMOTE_FIRMWARE_UPDATE_INFO = -5;
    public static final int RESULT_FAIL_DOWNLOAD_REMOTE_FIRMWARE = -6;
    public static final int RESULT_FAIL_UPDATE_FIRMWARE = -7;
    public static final int RESULT_FAIL_SAME_DEFAULT = -8;

    /**
     * Zero and positive statuses are not errors; 1 to 8 report reboots, firmware availability,
     * download and update progress, and low storage. For example, 2 means RESULT_SYSTEM_REBOOT_OK
     * here but SET_ADMIN_PASSWORD_RESULT among the event codes.
     */
    public static final int RESULT_SUCCESSFUL = 0;
    public static final int RESULT_SYSTEM_REBOOT = 1;
    public static final int RESULT_SYSTEM_REBOOT_OK = 2;
    public static final int RESULT_NOT_EXIST_NEWER_FIRMWARE = 3;
    public static final int RESULT_HAS_NEWER_FIRMWARE = 4;
    public static final int RESULT_DOWNLOAD_REMOTE_FIRMWARE_STOP_OK = 5;
    public static final int RESULT_DOWNLOAD_REMOTE_FIRMWARE_PROGRESS_UPDATE = 6;
    public static final int RESULT_UPDATE_FIRMWARE_PROGRESS_UPDATE = 7;
    public static final int RESULT_NOT_ENOUGH_STORAGE = 8;
}
