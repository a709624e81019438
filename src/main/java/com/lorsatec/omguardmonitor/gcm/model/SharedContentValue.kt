/*
 * Process-wide engineering mode flag, held in a companion object.
 */
package com.lorsatec.omguardmonitor.gcm.model

class SharedContentValue {

    companion object {

        var engineeringMode = false

    }

}
