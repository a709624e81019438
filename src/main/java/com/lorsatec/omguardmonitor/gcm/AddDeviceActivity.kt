package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.view.KeyEvent

import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.fragment.wizard.BaseFragment

/**
 * Hosts a single fragment and routes the back key to it instead of letting the activity handle it.
 */
class AddDeviceActivity : Activity() {
    var keyEventHandledFragment: KeyEventHandledFragment? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // The wizard always starts over at its first step, so no saved step is restored: its
        // newInstance parameters would be gone in a new process.
        super.onCreate(null)

        setupViewComponents()

    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)
        setupFragment()
    }

    private fun setupFragment() {



        // The reference is kept so onKeyDown can reach it.
        keyEventHandledFragment = BaseFragment.newInstance()

        fragmentManager.inTransaction { replace(R.id.fragmentMain, keyEventHandledFragment!!) }
    }

    /**
     * Begins a transaction, applies func to it and commits the result.
     *
     * @param func
     */
    fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        // func must return the transaction, because commit is called on whatever it returns.
        beginTransaction().func().commit()
    }

    /**
     * The back key is passed to the current fragment when there is one.
     *
     * @param keyCode
     * @param event
     * @return
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when {
            // Back is always consumed while a fragment is held, so the fragment alone decides what
            // back does.
            keyCode == KeyEvent.KEYCODE_BACK && keyEventHandledFragment != null -> {
                keyEventHandledFragment!!.onBackPress()
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }
}
