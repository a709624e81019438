/*
 * Hosts the playback fragment. onCreate copies seven intent extras into fields: index,
 * playbackTime, filePath, eventType, photoNumber, url and bindingDrive. It then inflates
 * activity_main and replaces fragmentMain with a PlaybackFragment built from them. Back presses
 * are forwarded to the fragment's onBackPress while it exists, and other keys use the default
 * handling.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.fragment.PlaybackFragment

class PlaybackActivity : Activity() {
    private var position = -1
    private var playbackTime: Long = 0
    private var filePath: String? = null
    private var eventType = 0
    private var bindingDrive: String? = null
    private var photoNumber = 0
    private var url: String? = null
    private var keyEventHandledFragment: KeyEventHandledFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupParameters()
        setupViewComponents()
    }

    /**
     * Missing extras fall back to -1 for the index, 0 for the numeric values and null for the
     * three strings. These defaults reach the fragment unchanged.
     */
    private fun setupParameters() {
        this.position = intent.getIntExtra("index", -1)
        this.playbackTime = intent.getLongExtra("playbackTime", 0)
        this.filePath = intent.getStringExtra("filePath")
        this.eventType = intent.getIntExtra("eventType", 0)
        this.photoNumber = intent.getIntExtra("photoNumber", 0)
        this.url = intent.getStringExtra("url")
        this.bindingDrive = intent.getStringExtra("bindingDrive")

        Log.v("'hsc", "DeviceSettingActivity position = $position")
    }

    private fun setupViewComponents() {
        setContentView(R.layout.activity_main)

        initContent()
    }

    private fun initContent() {
        // Arguments are positional, in the same order the extras are read, and filePath, url and
        // bindingDrive may be null here.
        keyEventHandledFragment = PlaybackFragment.newInstance(
            position, playbackTime, filePath,
            eventType, photoNumber, url, bindingDrive
        )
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
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEventHandledFragment != null) {
            keyEventHandledFragment?.onBackPress()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
