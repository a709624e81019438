/*
 * Turns UDP push broadcasts into user alerts: an intent with the handled action goes through
 * onHandleIntent to onMessage and then generateNotification, but only while the notification
 * preference is on. A message that repeats the last device, event type and sequence is dropped.
 * Otherwise it either cancels an audio alert, opens ActivityNotificationDialog for a fresh audio
 * event, or posts a status-bar notification. Companion fields and top-level timestamps hold the
 * duplicate baseline, the notification id cycle and the sound throttle across service instances.
 * buildNotificationContent must run before mBuilder is used.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.ActivityManager
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.Time
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.lorsatec.omguardmonitor.gcm.model.ProcessServerMessage
import com.lorsatec.omguardmonitor.gcm.old.ActivityNotificationDialog

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Read here only by the debug log in generateNotification.
 */
internal var mLastCallingTime = 0L

/**
 * Time of the last notification that was allowed to sound. It is top-level, so it persists for the
 * life of the process, not just one service instance.
 */
var mLastTime = 0L

/**
 * IntentService handles queued intents one at a time on a worker thread named by TAG, so the
 * shared fields below are not touched concurrently by this service.
 */
class UDPJobIntentService : IntentService(TAG) {
    private var mContext: Context? = null
    private var mainApp: MainApplication? = null
    /**
     * Replaced by each buildNotificationContent call and then read by
     * showMeaasgeOnNotificationBar.
     */
    private var mBuilder: NotificationCompat.Builder? = null

    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent) {
        Log.e(TAG, "onHandleIntent")
        val action = intent.action
        // Only this action is handled. Intents with any other action finish without doing
        // anything.
        when (action) {
            "com.jcloud.notification.UDP_BROADCAST" -> {
                val context = applicationContext
                onMessage(context, intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(
            TAG,
            "UDPJobIntentService onDestroy() method is invoked."
        )

    }

    fun onMessage(context: Context, intent: Intent) {
        Log.e(TAG, "onMessage")
        mContext = context
        // An intent with no extras throws here, outside any try block. The payload itself sits in
        // the nested PushCastPayload bundle.
        val pushMessageBundle = intent.extras ?: throw NullPointerException()
        val paybundle = pushMessageBundle.getBundle("PushCastPayload")

        // The application object is cast to MainApplication once and cached for later messages.
        if (this.mainApp == null) {
            this.mainApp = this.getApplication() as MainApplication
        }

        val mainApp = this.mainApp ?: throw NullPointerException()
        val enable = mainApp.getPreference("key_gcm_notification_switch")
        // Notifications go out only when the stored value is exactly "value_on". Any other value
        // drops the message silently.
        if (enable == "value_on") {
            generateNotification(context, paybundle)
        }
    }

    private fun generateNotification(context: Context, bundle: Bundle) {
        try {
            // Everything below runs inside the try, so a parse or posting failure is printed and
            // swallowed rather than ending the worker.
            val serverMessage = ProcessServerMessage(context, bundle)
            val message = serverMessage.combineServerMessage()
            val notifyMessage = bundle.getString("msg", "no message")

            // DEBUG USE
            val deviceType = bundle.getString("device_type", "unknow camera")

            val sysName = serverMessage.sysName
            val sysDID = serverMessage.strDID
            val event = bundle.getString("event_type", "0")
            val eventSeq = bundle.getString("event_seq", "unknow")
            Log.i(
                TAG, "Name=" + sysName + " DID=" + sysDID + " Type=" + deviceType
                        + " Event=" + event + " Seq=" + eventSeq
            )

            // Skip if it's duplicated messages.
            if (sysDID != null && isDuplicate(sysDID, event, eventSeq)) {
                // A message counts as a repeat only when DID, event type and sequence all equal
                // the last accepted one. For example, a resend of seq 7 from the same DID stops
                // here, while seq 8 goes on.
                return
            }

            // The duplicate baseline is updated before the cancel check, so a cancel event also
            // becomes the message that later repeats are compared against.
            if (sysName != null) {
                lastEventSeq = eventSeq
                lastEventType = event
                lastDevId = sysDID

                // A cancel event stops the audio alert for this DID and posts nothing else.
                if (event == cancelAudioNotification) {
                    ActivityNotificationDialog.cancelAudioNotification(sysDID)
                    return
                }

                // 取得當前時間
                val now = System.currentTimeMillis()
                // 送出通知時間
                val timeStamp = serverMessage.pickupGoogleSentTime()
                val activityName = getCurrentTopActivity(context)
                Log.d(
                    TAG, "calling, current Activity=" + activityName + " current time=" + now + " last time="
                            + mLastCallingTime + " seq=" + lastEventSeq
                )

                // The dialog path needs the enter-audio event type and a sent time less than 60 s
                // old. Even then, the dialog opens only when the app is in the background or
                // DeviceListActivity is on top. In every other case a status-bar notification is
                // posted instead.
                if (event == enterAudioNotification && !isAudioNotificationExpired(timeStamp)) {
                    if (!isAppOnForeground(context)
                        || getCurrentTopActivity(context).equals("com.lorsatec.omguardmonitor.gcm.DeviceListActivity")
                    ) {
                        ActivityNotificationDialog.startAudioNotification(sysDID)
                        showGettingNotificationActivity(context, sysDID, sysName, notifyMessage!!)
                    } else {
                        showMeaasgeOnNotificationBar(context, message, sysDID)
                    }
                } else {
                    showMeaasgeOnNotificationBar(context, message, sysDID)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    companion object {
        /**
         * Also names the IntentService worker thread through the constructor.
         */
        var TAG = "UdpNotification"
            private set
        /**
         * Identity of the last accepted message, read by isDuplicate. It is shared by all
         * instances in the process.
         */
        private var lastEventSeq: String? = null
        private var lastEventType: String? = null
        private var lastDevId: String? = null
        /**
         * Serves as both the notification id and the PendingIntent request code. Ids 101 to 150
         * are used in turn, so at most 50 notifications stay distinct before older ones are
         * replaced.
         */
        private var notifyId = 101
        private val JOB_ID = 1003

        private var cancelAudioNotification = "94"
        private var enterAudioNotification = "44"

        private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        /**
         * Returns true only when a running process named after the package has foreground
         * importance. A null process list gives false.
         */
        fun isAppOnForeground(context: Context): Boolean {
            val activityManager = context.applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val appProcesses = activityManager.runningAppProcesses ?: return false
            val packageName = context.packageName
            for (appProcess in appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                    return true
                }
            }
            return false
        }

        /**
         * Returns true when any app task's base activity belongs to this package, comparing
         * without regard to case. A null process list returns false before any task is checked.
         */
        fun isAppOnTask(context: Context): Boolean {
            val isAppOnstack = false
            val m = context.applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager

            val appProcesses = m.runningAppProcesses
            val packageName = context.packageName
            if (appProcesses == null) return isAppOnstack
            val tasks = m.appTasks
            for (task in tasks) {
                val baseActivity = task.taskInfo.baseActivity
                if (baseActivity != null) {
                    if (context.packageName.equals(baseActivity.packageName, ignoreCase = true)) {
                        return true
                    }
                }
            }
            return isAppOnstack
        }

        /**
         * The caller compares this name against the fully qualified DeviceListActivity class name.
         */
        fun getCurrentTopActivity(context: Context): String {

            val activityManager = context.applicationContext?.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Only the top task is read. An empty list gives an empty name.
            val taskList = activityManager.getRunningTasks(1)
            val componentInfo = taskList.firstOrNull()?.topActivity ?: return ""
            Log.d("topActivity", "CURRENT Activity ::" + componentInfo!!.className)

            // Returns the fully qualified class name.
            return taskList[0].topActivity!!.className
        }

    }

    private fun isDuplicate(sysDID: String, eventType: String, eventSeq: String): Boolean {
        // Return false if it's a new message.
        if (eventSeq != lastEventSeq || eventType != lastEventType || sysDID != lastDevId) {
            return false
        }
        return true
    }

    /**
     * The absolute difference is used, so a sent time more than 60 s in the future also counts as
     * expired. For example, now=100000 and sent=30000 gives 70000, which is at least 60000, so the
     * message is expired.
     */
    private fun isAudioNotificationExpired(googleSentTime: Long): Boolean {
        val now = System.currentTimeMillis()
        if (Math.abs(now - googleSentTime) >= 60 * 1000) {
            return true
        }
        return false
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service. CLEAR_TOP removes
     * any activities above an existing dialog instance so it is reused.
     */
    private fun showGettingNotificationActivity(context: Context, sysDID: String, sysName: String, alarm: String) {
        val intent = Intent(this, ActivityNotificationDialog::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val bundle = Bundle()
        bundle.putString("sysName", sysName)
        bundle.putString("notifyMessage", alarm)
        bundle.putString("sysDID", sysDID)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun showMeaasgeOnNotificationBar(context: Context, message: String, sysDID: String) {
        // This call must come first because it creates mBuilder, which the following lines
        // dereference.
        val notifyViews = buildNotificationContent(context, message)
        val notifyIntent = Intent(context, DeviceListActivity::class.java)
        val bundle = Bundle()
        bundle.putString("sysDID", sysDID)
        notifyIntent.putExtras(bundle)
        // Each id slot gets its own PendingIntent. FLAG_UPDATE_CURRENT replaces the stored sysDID
        // when a slot is reused.
        val contentIntent = PendingIntent.getActivity(context, notifyId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        mBuilder!!.setContentIntent(contentIntent)

        val mNotificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notification = mBuilder!!.build()
        notification.contentView = notifyViews
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS
        val currentTime = System.currentTimeMillis()
        // Sound and vibration are throttled. Say the last sounding notification was at t=1000; one
        // at t=2500 is silent (1500 < 2000) and leaves mLastTime at 1000, while one at t=3200
        // sounds again (2200 ≥ 2000).
        if ((Math.abs(currentTime - mLastTime) < 2000)) {
            notification.defaults = 0
        } else {
            notification.defaults = Notification.DEFAULT_ALL
            mLastTime = currentTime
        }
        // On Android O and later a channel is required, so the Notify channel is registered on
        // every call. A platform Notification.Builder then rebuilds the same custom view on that
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channelId = "Notify"
            val channelName: CharSequence = getText(R.string.app_name).toString()
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, channelName, importance)
            mChannel.setShowBadge(true)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            mNotificationManager.createNotificationChannel(mChannel)


            val view = RemoteViews(context.packageName, R.layout.push_message_view)
            val title = context.getString(R.string.app_name)
            view.setImageViewResource(R.id.custom_icon, R.mipmap.logo)
            view.setTextViewText(R.id.tv_custom_title, title)
            view.setTextViewText(R.id.tv_custom_content, message)
            val time = Time(Time.getCurrentTimezone())
            time.setToNow()
            view.setTextViewText(R.id.tv_custom_time, time.format("%Y/%m/%d %H:%M"))




            val builder = Notification.Builder(
                this, channelId
            )
            builder.setContent(view)
            builder.setContentIntent(contentIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setTicker(title)
            builder.setPriority(Notification.PRIORITY_DEFAULT)
            builder.setOngoing(false)
            builder.setSmallIcon(R.mipmap.logo)


            builder.setContentIntent(contentIntent)

            val channelNotification = builder.build()

            // The auto-cancel and lights flags and the throttle decision made on the compat
            // notification are copied over, so both branches behave the same.
            channelNotification.flags = notification.flags
            channelNotification.defaults = notification.defaults
            mNotificationManager.notify(notifyId++, channelNotification)

        } else {
            mNotificationManager.notify(notifyId++, notification)

        }

        // Once the 150 slot has been used, counting restarts at 101.
        if (notifyId > 150) {

            notifyId = 101
        }

    }

    /**
     * Returns the custom layout filled with title, message and current time. As a side effect it
     * replaces mBuilder with a fresh compat builder using that view.
     */
    private fun buildNotificationContent(context: Context, notifyMessage: String): RemoteViews {

        val view = RemoteViews(context.packageName, R.layout.push_message_view)

        val title = context.getString(R.string.app_name)

        view.setImageViewResource(R.id.custom_icon, R.mipmap.logo)

        view.setTextViewText(R.id.tv_custom_title, title)

        view.setTextViewText(R.id.tv_custom_content, notifyMessage)

        val time = Time(Time.getCurrentTimezone())

        time.setToNow()

        view.setTextViewText(R.id.tv_custom_time, time.format("%Y/%m/%d %H:%M"))



        val intent = Intent(context, DeviceListActivity::class.java)

        // This placeholder intent carries no extras. showMeaasgeOnNotificationBar overwrites it
        // with the DID-specific one.
        val contentIntent = PendingIntent.getActivity(context, 0, intent, 0)


        mBuilder = NotificationCompat.Builder(context)

        mBuilder!!.setContent(view)

        mBuilder!!.setContentIntent(contentIntent)

        mBuilder!!.setWhen(System.currentTimeMillis())

        mBuilder!!.setTicker(title)

        mBuilder!!.priority = NotificationCompat.PRIORITY_DEFAULT

        mBuilder!!.setOngoing(false)

        mBuilder!!.setSmallIcon(R.mipmap.logo)

        return view
    }


}
