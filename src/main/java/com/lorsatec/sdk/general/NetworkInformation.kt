package com.lorsatec.sdk.general

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import java.lang.reflect.Method

class NetworkInformation {
    companion object {
        /**
         * These match the 0, 1 and -1 values that getSmartNetworkSwitchStatus returns.
         */
        const val SMART_NETWORK_SWITCH_STATUS_DISABLE = 0
        const val SMART_NETWORK_SWITCH_STATUS_ENABLE = 1
        const val SMART_NETWORK_SWITCH_STATUS_UNKNOW = -1


        @JvmOverloads
        fun isNetworkAvailable(context: Context, networkType:IntArray? = null) : Boolean {
            val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // With an array, the active network type is written to networkType[0], so the array
            // needs at least one element. Either way the result is true when a network is active.
            networkInfo?.let {
                if (networkType !=null) networkType[0] = it.type
                else return true
            }
            return networkInfo != null
        }

        /**
         * Returns true if mobile data is enabled. Without a phone radio or SIM card,
         * or if the setting can't be read, returns false.
         */
        fun isMobileDataEnabled(context: Context):Boolean {
            val defaultIsEnabled = false // If there is no SIM card, assume WIFI-only device, with mobile data never enabled

            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val hasSimCard = hasPhoneRadio(tm) && hasSimCard(tm)
            if (!hasSimCard) {
                Log.v("hsc", "no sim card")
                return defaultIsEnabled
            }

            Log.v("hsc", "has a sim card and available phone radio")
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            try {
                // getMobileDataEnabled is looked up by reflection on the runtime class. If the
                // lookup or the call fails, the method returns false, the same as having no SIM
                // card.
                val cmClass = Class.forName(cm.javaClass.name)
                val method: Method = cmClass.getDeclaredMethod("getMobileDataEnabled")
                method.setAccessible(true) // Make the method callable
                // get the setting for "mobile data"
                return method.invoke(cm) as Boolean
            } catch (e: Exception) {
                return defaultIsEnabled
            }
        }

        /**
         * Returns true if this device has a phone radio,
         */
        private fun hasPhoneRadio(tm: TelephonyManager):Boolean {
            return tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
        }

        /**
         * Returns true if the device has a SIM card installed
         */
        private fun hasSimCard(tm: TelephonyManager):Boolean {
            return tm.simState != TelephonyManager.SIM_STATE_ABSENT
        }


        /**
         * Returns true if Smart Network Switch settings can be modified on this phone
         */
        fun isSmartNetworkSwitchControlSupported(context: Context):Boolean {
            // getIdentifier returns 0 when the label is absent, so 0 means unsupported.
            return if (getSmartNetworkSwitchResourceId(context) != 0) true else false
        }

        fun getSmartNetworkSwitchControlSettingName(context:Context):String {
            val resId = getSmartNetworkSwitchResourceId(context)
            if (resId != 0) {
                val res = getResources(context, "com.android.settings")
                // resId is nonzero only when the settings app's resources were loaded, so res is
                // expected to be non-null here.
                val mobileSettingName = res!!.getString(resId)
                Log.d("hsc", "Device setting name: $mobileSettingName")
                return mobileSettingName
            } else {
                Log.e("hsc", "resId = $resId")
                // This fixed fallback is returned as is whenever the label can't be found.
                return "Unknow"
            }
        }

        /**
         * Returns the resource id of the Smart Network Switch label in the settings app, or 0 if not found
         */
        private fun getSmartNetworkSwitchResourceId(context: Context):Int {
            // Find the resource for the settings label for Auto Network Switch
            val res = getResources(context, "com.android.settings")
            var resId = 0
            if (res != null) {
                resId = res.getIdentifier("wifi_watchdog_connectivity_check", "string", "com.android.settings")
            }
            Log.e("hsc", "resId = $resId")
            return resId
        }

        /**
         * Returns status
         *
         *
         * 0 - Disabled (i.e. force keep WIFI on)
         * 1 - Enabled
         * -1 - unknown
         */

        fun getSmartNetworkSwitchStatus(context: Context):Int {
            // Find the current value of the underlying setting
            val settingValue = getCurrentAutoNetworkSwitchValue(context)
            Log.d("hsc", "getCurrentAutoNetworkSwitchValue: $settingValue")
            // -1 means the key is missing from Settings.Global. In that case the framework default
            // is used, and it may also be -1.
            return if (settingValue == -1)
              getAutoNetworkSwitchEnabledByDefault()
            else
              settingValue
        }


        /**
         * Returns handle to the Resources for the named application
         *
         * @param context
         * @param appNamespace
         * @return resources
         */
        private fun getResources(context:Context, appNamespace:String):Resources? {
            var resources: Resources? = null
            val manager = context.packageManager
            if (manager != null) {
                try {
                    // If the package isn't installed, the exception is swallowed and null is
                    // returned.
                    resources = manager.getResourcesForApplication(appNamespace)
                } catch (e: PackageManager.NameNotFoundException) {
                }

            }
            return resources
        }


        /**
         * Returns current value of Auto Network Switch
         *
         *
         * 0 - Disabled (i.e. force keep WIFI on)
         * 1 - Enabled
         * -1 - unknown
         */
        private fun getCurrentAutoNetworkSwitchValue(context:Context):Int {

            Log.d("hsc", "Looking up current Auto Network Switch value")
            // -1 is returned when the key has never been written.
            return Settings.Global.getInt(context.contentResolver, "wifi_watchdog_poor_network_test_enabled", -1)
        }


        /**
         * Returns the default value of Auto Network Switch
         *
         * @return status
         * 0 - Disabled
         * 1 - Enabled
         * -1 - unknown
         */
        private fun getAutoNetworkSwitchEnabledByDefault():Int {
            var enabled = SMART_NETWORK_SWITCH_STATUS_UNKNOW
            try {
                // Any reflection failure, such as a missing class or field, leaves the result at
                // -1.
                val cl = Class.forName("android.net.wifi.WifiWatchdogStateMachine")
                val f = cl.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED")
                if (!f.isAccessible)
                    f.isAccessible = true

                // The field is static, so null is passed as the receiver.
                val defaultValue = f.getBoolean(null)
                enabled = if (defaultValue)
                  SMART_NETWORK_SWITCH_STATUS_ENABLE
                else
                  SMART_NETWORK_SWITCH_STATUS_DISABLE


            } catch (e: Exception) {
                Log.d("hsc", "isAutoNetworkSwitchEnabledByDefault Exception: $e")
            }

            return enabled
        }

    }

}
