/*
 * Input filter that accepts a typed or pasted chunk only when every character in it appears in the
 * given string resource.
 */
package com.lorsatec.omguardmonitor.gcm.model

import android.content.Context
import android.text.InputFilter
import android.text.Spanned

class EditTextInputFilter(context: Context, ruleResId: Int) : InputFilter {

    var acceptedChars: CharArray?

    init {
        acceptedChars = context.getResources().getString(ruleResId).toCharArray()

    }

    /**
     * Returning an empty string drops the whole chunk; null keeps the input unchanged.
     */
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        for (i in start until end) {
            if (!String(acceptedChars!!).contains(source!![i].toString()))
                return ""
        }

        return null
    }
}
