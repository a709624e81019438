/*
 * Shows one app-settings page chosen by the integer "index" extra, matched against the companion
 * constants: the notification, privacy policy and about pages go into the fragmentMain container,
 * while the speed-test choice opens an external web page instead. The hosted fragment is kept in
 * keyEventHandledFragment so the back key can be routed to it. The activity listens on the default
 * EventBus only while resumed, and it closes when a page posts its back event. The notification
 * page's event also carries the switch state, which is written to the same preference that the
 * notify getter reads when pages are built.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.lorsatec.omguardmonitor.gcm.eventBus.AppSettingsEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.fragment.appSettings.AboutFragment
import com.lorsatec.omguardmonitor.gcm.fragment.appSettings.NotificationFragment
import com.lorsatec.omguardmonitor.gcm.fragment.appSettings.PrivacyPolicyFragment
import com.p2p.pppp_api.PPPP_APIs
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AppSettingsActivity : Activity() {
    /**
     * Stays -1 when the extra is absent, which matches no branch in initContent and leaves the
     * container empty.
     */
    private var index = -1
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {
        index = intent.getIntExtra("index", -1)
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        initContent()
    }

    private fun initContent() {
        // The Int is widened because the constants are Long. Values with no branch, such as 1 or
        // 5, show nothing and leave keyEventHandledFragment null, so back falls through to the
        // default key handling.
        when (index.toLong()) {
            NOTIFY -> switchOperateFragment(NotificationFragment.newInstance(notify))
            PRIVACY_POLICY -> switchOperateFragment(PrivacyPolicyFragment.newInstance(notify) as KeyEventHandledFragment)
            SPEED_TEST -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://fast.com"))
                // The intent is started only when some activity can handle it, which avoids
                // ActivityNotFoundException; in either case no fragment is shown here.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
            ABOUT -> switchOperateFragment(AboutFragment.newInstance(getAppVersion(this), apiVerison))
        }
    }

    private fun switchOperateFragment(fragment: KeyEventHandledFragment) {
        // Passing the same fragment again skips the replace transaction.
        if (fragment == keyEventHandledFragment) {
            Log.v("hsc", "same fragment")
            return
        }
        keyEventHandledFragment = fragment
        fragmentManager.beginTransaction()
            .replace(R.id.fragmentMain, fragment)
            .commit()
    }

    private val notify: Boolean
        private get() {
            val preference = (application as MainApplication).getPreference("key_gcm_notification_switch")
            // Only the exact string "value_on" counts as on; a missing or different value yields
            // false.
            return "value_on" == preference
        }

    private fun getAppVersion(context: Context): String {
        var appVersion = ""
        try {
            // The result is "V" followed by versionName; if the package lookup throws, the empty
            // string is returned.
            appVersion = "V" + context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return appVersion
    }

    private val apiVerison: String
        private get() {
            // ms_verAPI packs four version bytes; the highest byte is the major number
            val apiVersions = intArrayOf(
                PPPP_APIs.ms_verAPI and 0x000000ff,
                (PPPP_APIs.ms_verAPI and 0x0000ff00) shr 8,
                PPPP_APIs.ms_verAPI shr 16 and 0x000000ff,
                PPPP_APIs.ms_verAPI shr 24 and 0x000000ff
            )

            // Example: a ms_verAPI of 0x01020304 fills the array as [4, 3, 2, 1], which is printed
            // in reverse as "API ver.1.2.3.4".
            return String.format(Locale.getDefault(), "API ver.%d.%d.%d.%d", apiVersions[3], apiVersions[2], apiVersions[1], apiVersions[0])
        }

    override fun onResume() {
        super.onResume()
        // Registration is paired with unregister in onPause, so events posted while this activity
        // is not in front are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Builds a transaction through the given lambda and commits it.
     */
    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != keyEventHandledFragment) {
                // Back is consumed and handed to the hosted page; the activity does not finish
                // here, only when that page's back event arrives below.
                keyEventHandledFragment!!.onBackPress()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddDeviceFlowEvent(event: AppSettingsEvent) {
        when (event.event) {
            AppSettingsEvent.NOTIFICATION_BACK -> {
                (application as MainApplication).setPreference("key_gcm_notification_switch", if (event.`object` as Boolean) "value_on" else "value_off")
                finish()
            }
            AppSettingsEvent.PRIVACY_POLICY_BACK -> finish()
            AppSettingsEvent.ABOUT_BACK -> finish()
        }
    }

    companion object {
        const val CLOUD_MANAGEMENT = 1L
        const val PRIVACY_POLICY = 2L
        const val NOTIFY = 3L
        const val SPEED_TEST = 4L
        const val OPEN_SOURCE_LICENSES = 5L
        const val ABOUT = 6L
    }
}
