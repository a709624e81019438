/*
 * Hosts the live view fragment. onCreate reads the "index" and "cancelOtherVisitorCalling" extras,
 * inflates activity_main and puts a LiveViewFragment built from both into fragmentMain. While that
 * fragment exists, back goes to its onBackPress and every other key goes to onKeyDownWithoutBack.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.fragment.LiveViewFragment

class LiveViewActivity : Activity() {
    private var position = -1
    private var keyEventHandledFragment: KeyEventHandledFragment? = null
    /**
     * Defaults to false when the extra is absent, and is passed unchanged to the fragment.
     */
    private var cancelOtherVisitorCalling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {
        this.position = intent.getIntExtra("index", -1)
        cancelOtherVisitorCalling = intent.getBooleanExtra("cancelOtherVisitorCalling", false)

        Log.v("'hsc", "live view position = $position")
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        initLiveViewContent()
    }

    private fun initLiveViewContent() {
        // newInstance never returns null, so keyEventHandledFragment is non-null after onCreate and
        // super.onKeyDown below is never reached afterwards.
        keyEventHandledFragment = LiveViewFragment.newInstance(position, cancelOtherVisitorCalling)
        fragmentManager.inTransaction {
            replace(R.id.fragmentMain, keyEventHandledFragment!!)
        }
    }

    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEventHandledFragment != null) {
            keyEventHandledFragment?.onBackPress()
            return true
        } else if (keyCode != KeyEvent.KEYCODE_BACK && keyEventHandledFragment != null) {
            keyEventHandledFragment?.onKeyDownWithoutBack(keyCode, event)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
