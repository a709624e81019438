/*
 * Handles a few app-level chores around a camera session: it receives audio/video and IO-control
 * callbacks but ignores them, passes push registration requests to a PushServerRegistration it
 * creates in its constructor, and turns a saved crash trace into an email. reportBug reads a
 * stack.trace file from the external storage root, puts its text in a mail intent, opens a
 * chooser, and then deletes the file.
 */
package com.lorsatec.sdk.activity.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.push.PushServerRegistration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Can be registered wherever an IAVListener or IRecvIOCtrlListener is expected, but every callback
 * below has an empty body, so frames, AV info and IO-control replies sent here are dropped.
 */
public class MainHelper implements IAVListener, IRecvIOCtrlListener {

    private Context mActivity;
    /**
     * Created once per helper in the constructor with the same Context. All push calls below go
     * through this instance.
     */
    private PushServerRegistration mPushServerRegistration;

    public MainHelper(Context context) {
        this.mActivity = context;
        mPushServerRegistration = new PushServerRegistration(context);
    }

    /**
     * Empty on purpose to satisfy the interface; AV status updates have no effect here.
     */
    @Override
    public void updateAVInfo(int infoType, Object obj, int value1, int value2)
    {
    }

    @Override
    public void updateAVInfo2(int infoType, Object obj, int value1, int value2)
    {
    }

    @Override
    public void updateVFrame(Bitmap bitmap, Object obj)
    {
    }

    /**
     * Replies to IO-control requests are ignored; other listeners must handle them.
     */
    @Override
    public void onRecvIOCtrlData(int ioCtrlType, Object obj, byte[] data)
    {
    }

    /**************************************************************
     * Register GCM for push service
     **************************************************************/
    public void regGCM(String senderId, String serverUrl) {
        // Passes both arguments straight to the registration object without checking them.
        mPushServerRegistration.registerGCM(senderId, serverUrl);
    }

    public String getUniqueIdType() {
        return mPushServerRegistration.getUniqueIdType();
    }

    public void reportBug(Context context) {
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/stack.trace");
        // When no trace has been saved, the method returns quietly without opening any screen.
        if (f.exists() == false) {
            return;
        }

        String trace = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets a newline back and the report
                // keeps the file's line breaks.
                trace += line + "\n";
            }
        } catch (IOException ioe) {
            // If reading fails partway, the report is dropped and the file is kept, so a later
            // call can try again; the finally block still closes the reader.
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String subject = "Error report";
        String body = "Mail this to bugs@example.com: " + "\n" + trace + "\n";

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugs@example.com"});
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The message/rfc822 type marks the intent as an email, so the chooser lists mail apps.
        sendIntent.setType("message/rfc822");

        // Uses the Context passed in, not the one stored at construction.
        context.startActivity(Intent.createChooser(sendIntent, "Title:"));
        // The file is deleted once the chooser is launched, whether or not the user sends it, so
        // the next call finds no file and returns early.
        f.delete();
    }
    public String getSDKversionName(){
        return "1.0.64";
    }
}
