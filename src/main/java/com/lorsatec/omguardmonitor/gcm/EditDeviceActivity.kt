/*
 * Hosts the device editor fragment in fragmentMain and forwards the back key to it; the page reads
 * no intent extras, so setupParameters does nothing.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.view.KeyEvent
import com.lorsatec.omguardmonitor.gcm.fragment.DeviceEditorFragment
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment

class EditDeviceActivity : Activity() {
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {}
    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        initContent()
    }

    private fun initContent() {
        // The fragment receives nothing from the intent and is kept so onKeyDown can reach it.
        keyEventHandledFragment = DeviceEditorFragment.newInstance()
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
                // Back is consumed and passed to the editor fragment; only when no fragment is set
                // does the key fall through to default handling.
                keyEventHandledFragment!!.onBackPress()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
