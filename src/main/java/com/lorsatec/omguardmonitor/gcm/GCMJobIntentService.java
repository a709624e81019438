/*
 * Receives queued push intents and decides how to present each alert. onMessage drops messages
 * unless the notification preference is "value_on". generateNotification then parses the bundle
 * through ProcessServerMessage and picks one of three paths: cancel a device's audio alert, open
 * the audio alert dialog, or post a bar notification. Bar notifications share static state across
 * calls: a builder rebuilt for each message, a notification ID cycling from 101 to 150, and the
 * time of the last audible notification, which enforces a 2-second quiet window.
 */
package com.lorsatec.omguardmonitor.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lorsatec.omguardmonitor.gcm.model.ProcessServerMessage;
import com.lorsatec.omguardmonitor.gcm.old.ActivityNotificationDialog;
import com.lorsatec.sdk.push.gcm.GCMBaseJobIntentService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Handles incoming GCM push messages in the background and shows them either in the
 * notification bar or as an audio notification dialog.
 */
public class GCMJobIntentService extends GCMBaseJobIntentService {
    /**
     * JobIntentService requires every enqueue for this service class to use the same job ID.
     */
    private final static int JOB_ID = 1002;
    /**
     * Replaced by buildNotificationContent on every bar notification, so that method must run
     * before the builder is read.
     */
    private static NotificationCompat.Builder mBuilder;
    /**
     * Serves as both the notification ID and the PendingIntent request code. It wraps from 150
     * back to 101, so a 51st notification replaces the one posted with the same ID.
     */
    private static int notifyId = 101;
    /**
     * Starts at 0, so the first notification of the process is always outside the quiet window and
     * plays sound.
     */
    private static long mLastTime;
    /**
     * The event_type extra is compared as a string against these two codes: the first cancels an
     * audio alert, the second requests one.
     */
    private String cancelAudioNotification = "94";
    private String enterAudioNotification = "44";
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private MainApplication mainApp = null;

    /**
     * Stores the context through seContext before queuing the intent under JOB_ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        seContext(context);
        enqueueWork(context, GCMJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    public void onMessage(Context context, Intent intent) {
        Log.e("hsc", "onMessage");
        Bundle bundle = intent.getExtras();
        Log.v("hsc", "message=" + bundle.getString("msg", "no message"));
        if (mainApp == null) {
            mainApp = (MainApplication) this.getApplication();
        }
        // Any value other than "value_on" drops the message without showing anything.
        String notification_switch = mainApp.getPreference("key_gcm_notification_switch");
        if (notification_switch.equals("value_on")) {
            generateNotification(context, bundle);
        }

    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, Bundle message) {

        try {
            ProcessServerMessage processServerMsg = new ProcessServerMessage(context, message);
            String msg = processServerMsg.combineServerMessage();
            String alertMsg = message.getString("msg", "no message");
            message.getString("device_type", "unknow camera");
            String sysName = processServerMsg.sysName;
            String sysDID = processServerMsg.strDID;
            String eventType = message.getString("event_type", "0");
            // Messages whose parsed system name is null produce no output at all.
            if (sysName != null) {

                if (eventType.equals(cancelAudioNotification)) {
                    // A cancel event stops the device's audio alert and posts nothing.
                    ActivityNotificationDialog.cancelAudioNotification(sysDID);
                } else {

                    long serverSentTime = processServerMsg.pickupGoogleSentTime();
                    if (eventType.equals(enterAudioNotification)) {
                       // Audio requests older than a minute fall back to a silent-path bar
                       // notification instead of a dialog.
                       if(isAudioNotificationExpired(serverSentTime)) {
                           showMeaasgeOnNotificationBar(context, msg, sysDID);
                       }else{
                           // The alert dialog is used only when the app is in the background; in
                           // the foreground the message goes to the bar.
                           if (!isAppOnForeground(context)) {
                               ActivityNotificationDialog.startAudioNotification(sysDID);
                               showGettingNotificationActivity(context, sysDID, sysName, alertMsg);
                           } else {
                               showMeaasgeOnNotificationBar(context, msg, sysDID);
                           }
                       }
                    } else {
                        showMeaasgeOnNotificationBar(context, msg, sysDID);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during parsing or display is printed and swallowed, so that message is
            // lost.
            e.printStackTrace();
        }
    }

    private boolean isAudioNotificationExpired(long serverSentTime) {
        long currentTime = System.currentTimeMillis();
        // The absolute value means a send time 61 s in the future also counts as expired; 30,000
        // ms old gives 30,000 < 60,000, so the request is not expired.
        long timeDiff = Math.abs(currentTime - serverSentTime);
        if (timeDiff >= 60000L) {
            return true;
        } else {
                return false;
        }
    }

    //判斷app是否在前景
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as background.
        if (runningAppProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // Only a process named exactly like the package counts, and only while its importance
            // is foreground.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void showGettingNotificationActivity(Context context, String sysDID, String sysName, String alertMsg) {

        Intent notificationIntent;
        notificationIntent = new Intent(GCMJobIntentService.this, ActivityNotificationDialog.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP removes
        // activities stacked above an existing dialog instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("sysName", sysName);
        bundle.putString("notifyMessage", alertMsg);
        bundle.putString("sysDID", sysDID);
        notificationIntent.putExtras(bundle);
        startActivity(notificationIntent);
    }

    private void showMeaasgeOnNotificationBar(Context context, String notifyMessage, String sysDID) {
        Bundle bundle;
        RemoteViews notificationView = buildNotificationContent(context, notifyMessage);
        Intent notificationIntent = new Intent(context, DeviceListActivity.class);
        bundle = new Bundle();
        bundle.putString("sysDID", sysDID);
        notificationIntent.putExtras(bundle);
        // A distinct request code per notification keeps the PendingIntents separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another pending notification's sysDID extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        notification.contentView = notificationView;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Notifications within 2 s of the previous one get no sound/vibration/lights defaults
        long currentTime = System.currentTimeMillis();
        // If the previous sound was at 10,000 ms, a notification at 11,500 ms stays silent and
        // mLastTime stays at 10,000. A notification at 12,100 ms then plays sound.
        long duration = Math.abs(currentTime - mLastTime);
        if (duration < 2000L) {
            notification.defaults = 0;
        } else {
            // DEFAULT_ALL sets every default bit (sound, vibration, lights). mLastTime moves only here, so
            // the 2 s window counts from the last notification that made a sound.
            notification.defaults = Notification.DEFAULT_ALL;
            mLastTime = currentTime;
        }

        // On Android O and later a channel is required; the channel is created with the fixed ID
        // "Notify" on each call. A fresh builder is then filled with the same layout and intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Notify";
            String name = getText(R.string.app_name).toString();
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_message_view);
            String title = context.getString(R.string.app_name);
            remoteViews.setImageViewResource(R.id.custom_icon, R.mipmap.logo);
            remoteViews.setTextViewText(R.id.tv_custom_title, title);
            remoteViews.setTextViewText(R.id.tv_custom_content, notifyMessage);
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            remoteViews.setTextViewText(R.id.tv_custom_time, now.format("%Y/%m/%d %H:%M"));

            Notification.Builder builder = new Notification.Builder(this, channelId);
            builder.setContent(remoteViews);
            builder.setContentIntent(pendingIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(title);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setOngoing(false);
            builder.setSmallIcon(R.mipmap.logo);
            builder.setContentIntent(pendingIntent);
            Notification n = builder.build();
            // Copying flags and defaults carries the auto-cancel, lights and quiet-window
            // decisions over to the channel notification.
            n.flags = notification.flags;
            n.defaults = notification.defaults;
            // Post-increment gives this notification the current ID and moves the counter for the
            // next one.
            notificationManager.notify(notifyId++, n);
        } else {
            notificationManager.notify(notifyId++, notification);
        }
        if (notifyId > 150) {
            notifyId = 101;
        }
    }


    /**
     * Builds the custom layout with an icon, app name, message and a year/month/day hour:minute
     * timestamp, then replaces the static mBuilder with a builder using that view. Its content
     * intent carries no sysDID, so callers override it before building.
     */
    private RemoteViews buildNotificationContent(Context context, String message) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_message_view);
        String title = context.getString(R.string.app_name);
        remoteViews.setImageViewResource(R.id.custom_icon, R.mipmap.logo);
        remoteViews.setTextViewText(R.id.tv_custom_title, title);
        remoteViews.setTextViewText(R.id.tv_custom_content, message);
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        remoteViews.setTextViewText(R.id.tv_custom_time, now.format("%Y/%m/%d %H:%M"));
        Intent notificationIntent = new Intent(context, DeviceListActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContent(remoteViews);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setTicker(title);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mBuilder.setOngoing(false);
        mBuilder.setSmallIcon(R.mipmap.logo);
        return remoteViews;
    }

}
