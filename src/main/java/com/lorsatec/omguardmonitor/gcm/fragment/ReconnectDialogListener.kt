package com.lorsatec.omguardmonitor.gcm.fragment

import android.view.View

/**
 * Shared click listener whose clicks have no effect.
 */
object ReconnectDialogListener : View.OnClickListener {
    override fun onClick(v: View) {
        // Do nothing
    }
}
