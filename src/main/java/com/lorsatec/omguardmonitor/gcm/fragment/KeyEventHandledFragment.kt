/*
 * Base fragment with empty back-press and key-down hooks that subclasses override.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.app.Fragment
import android.view.KeyEvent

open class KeyEventHandledFragment : Fragment() {

    open fun onBackPress() {}

    open fun onKeyDownWithoutBack(keyCode: Int, event: KeyEvent) {}
}
