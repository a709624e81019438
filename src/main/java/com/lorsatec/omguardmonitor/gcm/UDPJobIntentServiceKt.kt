package com.lorsatec.omguardmonitor.gcm

/**
 * Shared across all service instances in the process. It is only read for logging.
 */
internal var mLastCallingTime = 0L

/**
 * Time in ms of the last notification posted with sound and vibration. Zero means none yet.
 */
var mLastTime = 0L
