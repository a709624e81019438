/*
 * Hosts an event-list fragment on a single screen. onCreate reads the "index" extra into position,
 * inflates activity_main, and replaces the fragmentMain container with an EventListFragment built
 * from that position. The fragment is kept as a KeyEventHandledFragment so that back presses go to
 * its onBackPress instead of the activity's default back handling.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import com.lorsatec.omguardmonitor.gcm.fragment.EventListFragment
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment

class EventListActivity : Activity() {
    private var position = -1
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupParameters()
        setupViewComponents()
    }

    private fun setupParameters() {
        this.position = intent.getIntExtra("index", -1)
        Log.v("'hsc", "EventListActivity position = $position")
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)

        initContent()
    }

    private fun initContent() {
        keyEventHandledFragment = EventListFragment.newInstance(position)
        fragmentManager.inTransaction {
            replace(R.id.fragmentMain, keyEventHandledFragment!!)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed, returning true, whenever the fragment exists, so leaving the screen
        // depends on what onBackPress does. Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEventHandledFragment != null) {
            keyEventHandledFragment?.onBackPress()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
