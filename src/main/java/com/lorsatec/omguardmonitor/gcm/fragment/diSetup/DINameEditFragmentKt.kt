package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

/**
 * One value for the whole process, shared by every DINameEditFragment; null until set.
 */
var diName: String? = null
