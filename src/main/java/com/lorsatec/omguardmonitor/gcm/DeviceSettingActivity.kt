/*
 * Hosts the device setting fragment for the "index" extra in fragmentMain and routes the back key
 * to it.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.lorsatec.omguardmonitor.gcm.fragment.DeviceSettingFragment
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment

class DeviceSettingActivity : Activity() {
    private var position = -1
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {
        // Defaults to -1 when the extra is absent; it is passed unchanged to
        // DeviceSettingFragment.newInstance.
        position = intent.getIntExtra("index", -1)
        Log.v("'hsc", "DeviceSettingActivity position = $position")
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        initContent()
    }

    private fun initContent() {
        // The fragment is kept so onKeyDown can forward back presses; replace removes any fragment
        // already in the container.
        keyEventHandledFragment = DeviceSettingFragment.newInstance(position)
        fragmentManager.beginTransaction()
            .replace(R.id.fragmentMain, keyEventHandledFragment)
            .commit()
    }

    override fun onResume() {
        super.onResume()
    }

    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        // Builds a transaction through the given lambda and commits it.
        beginTransaction().func().commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != keyEventHandledFragment) {
                // Once a fragment is set, back is consumed here, and the fragment decides whether
                // the screen closes.
                keyEventHandledFragment!!.onBackPress()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
