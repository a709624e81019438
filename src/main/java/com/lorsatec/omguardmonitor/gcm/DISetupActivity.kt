/*
 * Hosts one device setup fragment, built from the "index" extra, in the fragmentMain container,
 * and it routes the back key to that fragment instead of closing the activity.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.fragment.diSetup.BaseFragment

class DISetupActivity : Activity() {
    private var position = -1
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {
        // Defaults to -1 when the extra is missing; the value is passed unchanged to the fragment
        // as p2pIndex.
        position = intent.getIntExtra("index", -1)
        Log.v("'hsc", "live view position = $position")
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        initContent()
    }

    private fun initContent() {
        // The fragment is kept so onKeyDown can forward back presses to it; replace removes any
        // fragment already in the container.
        keyEventHandledFragment = BaseFragment.newInstance(p2pIndex = position)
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
                // Back is consumed here, so leaving the screen is up to the fragment's
                // onBackPress.
                keyEventHandledFragment!!.onBackPress()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
