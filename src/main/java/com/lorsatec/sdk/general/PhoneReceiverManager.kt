/*
 * Routes call audio between speaker, receiver and headset, and lets the proximity sensor blank the
 * screen while audio goes to the receiver. The constructor fetches the audio, power and sensor
 * services and saves the audio mode and speakerphone state as they are at that moment. start
 * switches to communication mode, applies the current output, registers a headset-plug receiver
 * and, if asked, the proximity listener. stop undoes these steps and restores the saved state.
 * currentAudioOutput is shared by the headset receiver, setAudioOutputState and start, and each
 * applied change is reported to the listener.
 */
package com.lorsatec.sdk.general

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.PowerManager

class PhoneReceiverManager {

    private var context: Context? = null

    private var audioManager: AudioManager? = null
    private var powerManager: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null

    /**
     * Saved once at construction and written back in unregisterAudioManagerAndHeadsetConnection,
     * so the audio mode is restored to what it was before start.
     */
    private var originalAudioMode: Int? = null
    private var originalSpeakerphoneOn: Boolean = false

    /**
     * Starts at 0, which equals AUDIO_OUTPUT_SPEAKER, so a new manager's start routes audio to the
     * speaker unless setAudioOutputState chose the receiver first.
     */
    private var currentAudioOutput: Int = 0
    private var onAudioOutputChangeListener: OnAudioOutputChangeListener? = null

    private val headsetConnectionReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The headset-plug broadcast puts 1 in "state" for plugged in; a missing extra
            // defaults to 0, which is treated as not plugged. Unplugging is ignored, so the
            // recorded output stays HEADSET after a headset is removed.
            val state = intent.getIntExtra("state", 0)

            if (state == 1) {
                // Headset is connected
                if (currentAudioOutput == AUDIO_OUTPUT_SPEAKER) {
                    changeAudioOutput(AUDIO_OUTPUT_HEADSET)
                }
            }
        }

    }

    private val proximitySensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }

        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
                // Only a reading equal to the sensor's maximum range counts as nothing near; any
                // smaller value counts as near.
                if (event.values[0] == proximitySensor!!.maximumRange) {
                    // The proximity sensor detects no obstacle, turn screen on
                    setScreenOn()
                } else if (!audioManager!!.isWiredHeadsetOn) {
                    // Only turn screen off via proximity if the headset isn't connected
                    setScreenOff()
                }
            }
        }
    }

    constructor(context: Context) {
        this.context = context
        init()
    }

    private fun init() {
        initAudioManagerAndHeadsetConnection()
        initPowerManagerAndProximitySensor()
    }

    private fun initAudioManagerAndHeadsetConnection() {
        audioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Save the original audio mode and speakerphone state
        originalAudioMode = audioManager!!.mode
        originalSpeakerphoneOn = audioManager!!.isSpeakerphoneOn
    }

    private fun initPowerManagerAndProximitySensor() {
        powerManager = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        // While held, this lock turns the screen off when the proximity sensor reports something
        // near.
        wakeLock = powerManager!!.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "JSW")

        sensorManager = context!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }

    /**
     * The listener is stored after the output is applied. On a first start it is still null, so
     * the change made during start is not reported to it.
     */
    fun start(autoResumeProximity: Boolean, listener: OnAudioOutputChangeListener) {
        registerAudioManagerAndHeadsetConnection()
        if (autoResumeProximity) {
            registerProximitySensor()
        }

        onAudioOutputChangeListener = listener
    }

    private fun registerAudioManagerAndHeadsetConnection() {
        audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION

        if (currentAudioOutput == AUDIO_OUTPUT_SPEAKER) {
            changeAudioOutput(AUDIO_OUTPUT_SPEAKER)
        } else {
            // Otherwise route audio to the receiver
            changeAudioOutput(AUDIO_OUTPUT_RECEIVER)
        }

        // Monitor headset connection
        context!!.registerReceiver(headsetConnectionReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }

    /**
     * An unknown state returns early, leaving currentAudioOutput unchanged and notifying no one.
     */
    private fun changeAudioOutput(state: Int) {
        when (state) {
            AUDIO_OUTPUT_SPEAKER -> {
                changeToSpeaker()
            }
            AUDIO_OUTPUT_RECEIVER -> {
                changeToReceiver()
            }
            AUDIO_OUTPUT_HEADSET -> {
                changeToHeadset()
            }
            else -> {
                return
            }
        }

        currentAudioOutput = state
        if (onAudioOutputChangeListener != null) {
            onAudioOutputChangeListener!!.onChange(state)
        }
    }

    private fun changeToSpeaker() {
        audioManager!!.isSpeakerphoneOn = true
    }

    private fun changeToReceiver() {
        audioManager!!.isSpeakerphoneOn = false
    }

    /**
     * Headset and receiver both just turn speakerphone off; they differ only in the value recorded
     * in currentAudioOutput.
     */
    private fun changeToHeadset() {
        audioManager!!.isSpeakerphoneOn = false
    }

    /**
     * Unregistering first keeps repeated calls from adding the listener twice; any error from that
     * step is ignored.
     */
    private fun registerProximitySensor() {
        if (proximitySensor != null) {
            try {
                sensorManager!!.unregisterListener(proximitySensorEventListener, proximitySensor)
            } catch (ex: Exception) {
            }

            sensorManager!!.registerListener(proximitySensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun setScreenOn() {
        if (wakeLock != null) {
            // With reference counting off, one release frees the lock however many times sensor
            // events acquired it.
            wakeLock!!.setReferenceCounted(false)
            wakeLock!!.release()
        }
    }

    private fun setScreenOff() {
        if (wakeLock != null) {
            wakeLock!!.acquire()
        }
    }

    /**
     * The listener is cleared first so that restoring the audio state is not reported. The sensor
     * is unregistered before the lock is released, so no later event can take the lock again.
     */
    fun stop() {
        onAudioOutputChangeListener = null

        // The wake lock is released here as well.
        unregisterProximitySensor()
        setScreenOn()
        unregisterAudioManagerAndHeadsetConnection()
    }

    private fun unregisterAudioManagerAndHeadsetConnection() {
        try {
            context!!.unregisterReceiver(headsetConnectionReceiver)
        } catch (ex: Exception) {
        }

        // Restore the original audio mode and speakerphone state
        audioManager!!.setMode(originalAudioMode!!)
        audioManager!!.isSpeakerphoneOn = originalSpeakerphoneOn
    }

    private fun unregisterProximitySensor() {
        if (proximitySensor != null) {
            sensorManager!!.unregisterListener(proximitySensorEventListener, proximitySensor)
        }
    }

    /**
     * Any value other than speaker, HEADSET included, routes audio to the receiver and brings back
     * proximity screen control.
     */
    fun setAudioOutputState(state: Int) {
        if (state == AUDIO_OUTPUT_SPEAKER) {
            changeAudioOutput(AUDIO_OUTPUT_SPEAKER)
            unregisterProximitySensor()
        } else {
            // Route audio to the receiver and let the proximity sensor control the screen
            changeAudioOutput(AUDIO_OUTPUT_RECEIVER)
            registerProximitySensor()
        }
    }

    /**
     * A held wake lock means the proximity sensor last reported something near, so the screen is
     * off.
     */
    fun isScreenOffViaProximity(): Boolean {
        if (wakeLock != null && wakeLock!!.isHeld) {
            return true
        }

        return false
    }

    interface OnAudioOutputChangeListener {
        fun onChange(state: Int)
    }

    companion object {

        const val AUDIO_OUTPUT_SPEAKER = 0
        const val AUDIO_OUTPUT_RECEIVER = 1
        const val AUDIO_OUTPUT_HEADSET = 2
    }

}
