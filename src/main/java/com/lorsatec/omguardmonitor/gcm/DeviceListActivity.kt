/*
 * Shows the device list fragment for a device id and a live-view type taken from the launching
 * intent, and asks the cloud web controller to log in when it is not logged in yet. Push
 * registration runs only in onCreate. When a new intent reaches the running activity, it rereads
 * the extras, rebuilds the view with a new fragment and repeats the login check. The back key goes
 * to the hosted fragment.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.lorsatec.omguardmonitor.gcm.fragment.DeviceListFragment
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.model.CommonUtilities
import com.lorsatec.sdk.activity.helper.MainHelper
import com.lorsatec.sdk.cloud.web.JswOmgWebController
import com.lorsatec.sdk.cloud.web.JswOmgWebFailEnum
import com.lorsatec.sdk.cloud.web.OnOmgWebListener

class DeviceListActivity : Activity() {
    private var did: String? = null
    private var enterLiveViewType = -1
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupParameters()
        setupViewComponents()
        // The first start only asks for a push id; a later start, once it has come, registers.
        MainHelper(this).regGCM(CommonUtilities.SENDER_ID, System.getProperty("push.server", CommonUtilities.SERVER_URL))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.v("hsc", "onNewIntent")
        // setIntent must come before setupParameters, since that method reads the activity's
        // intent; without it the old extras would be read again.
        setIntent(intent)
        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {
        // Both values fall back when the intent has no extras: did becomes null and the live-view
        // type becomes -1.
        did = intent.extras?.getString("sysDID")
        enterLiveViewType = intent.extras?.getInt("EnterLiveViewType", -1) ?: -1
        Log.v("hsc", "did = $did")
        Log.v("hsc", "enterLiveViewType = $enterLiveViewType")
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        initContent()
        checkWebAccount()
    }

    private fun checkWebAccount() {
        // The controller is looked up for the domain in config_cloud_server_domain; a login is
        // attempted only when it reports no current login.
        val controller = JswOmgWebController.getWebController(this@DeviceListActivity, getString(R.string.config_cloud_server_domain))
        if (!controller.isLogined()) {
            // Both callbacks are empty, so neither a successful nor a failed login changes
            // anything on this screen.
            controller.setListener(object : OnOmgWebListener {
                override fun onLoginSuccess() {
                }

                override fun onLoginFail(errorType: JswOmgWebFailEnum) {
                }
            })
            controller.login()
        }
    }

    private fun initContent() {
        // Each call makes a new fragment, so after onNewIntent the list is rebuilt from the new
        // extras.
        keyEventHandledFragment = DeviceListFragment.newInstance(did, enterLiveViewType)
        fragmentManager.beginTransaction()
            .replace(R.id.fragmentMain, keyEventHandledFragment)
            .commit()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != keyEventHandledFragment) {
                // Back is consumed and handed to the list fragment whenever one is set.
                keyEventHandledFragment!!.onBackPress()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
