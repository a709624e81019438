package com.lorsatec.sdk.p2p.device;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;
import com.decoder.util.AESCodec;
import com.lorsatec.sdk.general.Base64;
import com.lorsatec.sdk.general.DebugLog;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLCloudStorage;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSetCloudServiceReq;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLSetCloudSnReq;
import com.lorsatec.sdk.p2p.device.features.Features;
import com.lorsatec.sdk.p2p.device.io.DeviceInfo;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class P2PDev {
    private static final String EXTERNAL_STORAGE_ROOT_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String[] OV_PREFIX_LIST = {"CO", "DO"};

    private final String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
    protected int m_handleSession = -1;
    protected P2PDevBaseOpt p2pDevOpt;
    protected int disconnectTimeInSec = Integer.MAX_VALUE;

    protected FIFO m_fifoAudio = new FIFO();
    protected FIFO m_fifoVideo = new FIFO();
    protected String dev_id1 = "";
    public ModelHelperSDK mParam = new ModelHelperSDK();

    private static String rootFolderPath = RECORD_FOLDER_PATH;

    private LinkedList<P2PListener> p2pListenerList;

    protected DeviceInfo deviceInfo;
    protected Features features;

    protected ThreadPlayAudio m_threadPlayAudio = null;
    protected ThreadPlayVideo m_threadPlayVideo = null;

    // 切換到背景時，斷開App與裝置的連線
    private String packageName = null;
    private ActivityManager activityManager = null;

    public void enableDisconnectInBackground(ActivityManager activityManager, String packageName, int disconnectTimeInSec) {
        this.activityManager = activityManager;
        this.packageName = packageName;
        this.disconnectTimeInSec = disconnectTimeInSec;
    }

    protected boolean isAppOnForeground() {
        // isAppOnForeground代表是否App切到前景
        boolean isAppOnForeground = true;
        if (activityManager != null && packageName != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            isAppOnForeground = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isAppOnForeground = true;
                    break;
                }
            }
        }
        return isAppOnForeground;
    }

    public void getCloudBindingSetting() {
        this.sendIOCtrl_fetchCloudParameter();
        this.sendIOCtrl_fetchCloudDeadline();
    }

    public int sendIOCtrl_fetchCloudParameter() {
        int nRet = -1;
        if (isConnected() && isAuthorized()) {
            if (!mParam.isSupportCloud())
                return -5003;

            byte[] buf = Ex_IOCTRLCloudStorage.getBytsForQueryCloudParameter();
            nRet = sendIOCtrl(m_handleSession, 174, buf, buf.length, 4);
            DebugLog.d(TAG, "sendIOCtrl_fetchCloudParameter(): ret=" + nRet);
        } else
            nRet = -5000;

        return nRet;
    }
    
    public int sendIOCtrl_fetchCloudDeadline() {
        int nRet = -1;
        if (isConnected() && isAuthorized()) {
            if (!mParam.isSupportCloud())
                return -5003;

            byte[] buf = Ex_IOCTRLCloudStorage.getBytsForQueryCloudDeadline();
            nRet = sendIOCtrl(m_handleSession, 170, buf, buf.length, 4);
            DebugLog.d(TAG, "sendIOCtrl_fetchCloudDeadline(): ret=" + nRet);
        } else
            nRet = -5000;

        return nRet;
    }
    
    // 設定服务
    public int sendIOCtrl_setCloudService(int service, int oAuth, String key0, String key1, String key2) {
        if (isConnected() && isAuthorized()) {

            Log.v("P2PDev", "sendIOCtrl_setCloudService, service = " + service + ", oAuth = " + oAuth);

            byte[] buf = Ex_IOCTRLSetCloudServiceReq.toBytes(service, oAuth, key0, key1, key2);
            return sendIOCtrl(m_handleSession, 164, buf, buf.length, 4);
        }

        return -5000;
    }

    public int sendIOCtrl_setCloudSn(String in_PlainText) {
        if (isConnected() && isAuthorized()) {
            byte[] bPlaintText = prepareInputPlainText(in_PlainText.getBytes());

            //AES加密KEY
            byte[] sKey = this.prepareAesKey(getDev_id1().getBytes());

            byte[] out_Encry = new byte[32];
            Arrays.fill(out_Encry, (byte) 0);

            byte[] bSrcText = new byte[16];
            byte[] bKey = new byte[sKey.length / 2];
            byte[] bOutText = new byte[16];

            //進行AES加密
            for (int i = 0; i < bPlaintText.length; i+=16) {
                Arrays.fill(bSrcText, (byte)0);
                System.arraycopy(bPlaintText, i, bSrcText, 0, 16);
                Arrays.fill(bKey, (byte)0);
                System.arraycopy(sKey, i, bKey, 0, 16);

                Arrays.fill(bOutText, (byte)0);
                AESCodec.AES_Encrypt(128, bSrcText, 16, bKey, 16, bOutText);
                System.arraycopy(bOutText, 0, out_Encry, i, 16);
            }

           Log.v("P2PDev", "sendIOCtrl_setCloudSn, out_Encry = " + new String(out_Encry));

           byte[] encoded = Base64.getEncoder().encode(out_Encry);
           byte[] buf = Ex_IOCTRLSetCloudSnReq.toBytes(encoded);
           return sendIOCtrl(m_handleSession, 168, buf, buf.length, 4);
        }

        return -5000;
    }

    private byte[] prepareInputPlainText(byte[] padding) {
        byte[] result = new byte[32];
        Arrays.fill(result, (byte)0);
        System.arraycopy(padding, 0, result, 0, Math.min(32, padding.length));
        if (padding.length < 32)
            result[padding.length] = 0;

        return result;
    }

    private byte[] prepareAesKey(byte[] txt_username) {
        byte[] keydata = new byte[32];
        if (txt_username.length < 32) {
            for (int offset = 32; offset > 0; offset -= txt_username.length) {
                System.arraycopy(txt_username, 0, keydata, 32 - offset, Math.min(offset, txt_username.length));
            }
        } else {
            System.arraycopy(txt_username, 0, keydata, 0, 32);
        }

        return keydata;
    }

    public void wakeUp(String _1st_mac) {
        startConn(0);

        if (_1st_mac == null || _1st_mac.length() == 0)
            return;

        Thread first_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "URL=https://apigw.vendor.example/cgi-bin/wakeup.cgi");
                // 建立HttpPost
                HttpPost httpPost = new HttpPost("https://apigw.vendor.example/cgi-bin/wakeup.cgi");
                httpPost.setHeader("Content-Type", "application/json");

                try {
                    // 将jsonobject对象放入到StringEntity实体中
                    JSONObject str = new JSONObject();
                    Log.d("hsc", "prefix = " + dev_id1.substring(0, 4));
                    Log.d("hsc", "sn = " + Integer.valueOf(dev_id1.substring(5, 11)));
                    Log.d("hsc", "mac = " + _1st_mac);
                    str.put("prefix", dev_id1.substring(0, 4));
                    str.put("sn", Integer.valueOf(dev_id1.substring(5, 11)));
                    str.put("mac", _1st_mac);
                    Log.d("hsc", "StringEntity = " + new StringEntity(str.toString(), "UTF8"));

                    StringEntity entity = new StringEntity(str.toString(), "UTF8");
                    httpPost.setEntity(entity);

                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);

                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    HttpResponse response = httpclient.execute(httpPost);

                    String charset = EntityUtils.getContentCharSet(response.getEntity());
                    if (charset == null)
                        charset = HTTP.UTF_8;
                    Log.d("hsc", "wakeup Responese = " + EntityUtils.toString(new InputStreamEntity(
                            AndroidHttpClient.getUngzippedContent(response.getEntity()),
                            -1), charset));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        first_thread.start();
    }

    private boolean isOVSeries() {
        for (String prefix : OV_PREFIX_LIST) {
            if (dev_id1.startsWith(prefix))
                return true;
        }
        return false;
    }

    protected int sdCardStatus;

    public int startLiveViewStream(int videoQuality, boolean muteAudio, boolean muteVideo, boolean notifyVideoStreamListener) {
        sdCardStatus = -1;
        setEnterLiveView(true);
        return p2pDevOpt.startLiveViewStream(videoQuality, muteAudio, muteVideo, notifyVideoStreamListener);
    }

    public int stopLiveViewStream() {
        sdCardStatus = 0;
        int ret = p2pDevOpt.stopLiveViewStream();
        setEnterLiveView(false);
        return ret;
    }

    public int syncDateTime() {
        return p2pDevOpt.syncDateTime();
    }

    public void addP2PListener(P2PListener listener) {
        if (listener != null && !p2pListenerList.contains(listener))
            p2pListenerList.addLast(listener);
    }

    public void removeP2PListener(P2PListener listener) {
        if (listener == null || p2pListenerList.isEmpty())
            return;

        for (int i = p2pListenerList.size() - 1; i >= 0; --i) {
            if (p2pListenerList.get(i) == listener) {
                p2pListenerList.remove(i);
                return;
            }
        }
    }

    public void notifyOnStatusUpdated(int status, Object data) {
        for (int i = p2pListenerList.size() - 1; i >= 0; --i) {
            p2pListenerList.get(i).onStatusUpdated(get_id(), status, data, this);
        }
    }

    public void notifyOnCommandRecieved(int type, Object data) {
        for (int i = p2pListenerList.size() - 1; i >= 0; --i) {
            p2pListenerList.get(i).onCommandRecieved(get_id(), type, data, this);
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Features getFeatures() {
        return features;
    }

    public static void setRootFolder(String saveFolder) {
        rootFolderPath = EXTERNAL_STORAGE_ROOT_FOLDER_PATH + "/" + saveFolder;
    }

    public int saveScreenshotToSD(Context context, DocumentFile outDir, Bitmap screenshot) {
        String fileName = getFileNameWithTime();

        if (saveImageToSD(context, outDir, fileName, screenshot)){
            return 0;
        }
        return -1;
    }

    public int saveScreenshot(Bitmap screenshot) {
        File outDir = new File(getScreenshotFolderPath());
        if (!outDir.exists()) {
            try {
                outDir.mkdirs();
            } catch (SecurityException e) {
                return -1;
            }
        }

        String fileName = getFileNameWithTime();
        String outDirName = outDir.getAbsoluteFile().toString();

        if (saveImage(outDirName + "/" + fileName, screenshot)) {
            return 0;
        }
        return -1;
    }

    private String getSavedFilesRootFolderPath() {
        String folder = rootFolderPath + "/" + getRecordFolderPath();
        return folder;
    }

    public String getRecordFolderPath() {
        return getDev_id1().substring(0, 11);
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private File getPublicAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs())
            Log.e("hsc", "Directory not created");
        return file;
    }

    private String getScreenshotFolderPath() {
        return getSavedFilesRootFolderPath() + "/screenshot";
    }

    public String getFirmwareFolderPath() {
        return getSavedFilesRootFolderPath() + "/firmware";
    }

    public String getDownloadSDFileFolderPath() {
        return getSavedFilesRootFolderPath() + "/sd";
    }

    public String getDownloadSDFilePath(long timeInMillis, int postfix, int thumnailIndex) {
        return getDownloadSDFileFolderPath() + "/" + getDownloadSDFileName(timeInMillis, postfix, thumnailIndex);
    }

    private String getDownloadSDFileName(long timeInMillis, int postfix, int thumnailIndex) {
        String str_date = dateToString(timeInMillis, TimeZone.getDefault());
        String fileName = postfix == 1 ? "photo_" + str_date + "-" + thumnailIndex + ".jpg" : "video_" + str_date + getFileNameExtension();

        return fileName;
    }

    private static String getFileNameWithTime() {
        String filename = null;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millisecond = calendar.get(Calendar.MILLISECOND);

        filename = String.format("%04d%02d%02d_%02d%02d%02d_%d.jpg", year, month, day, hour, minute, second, millisecond);

        return filename;
    }

    private static boolean saveImage(String fileFullName, Bitmap bmp) {
        if (fileFullName != null && fileFullName.length() > 0) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileFullName);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                return true;
            } catch (Exception e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    private static boolean saveImageToSD(Context context, DocumentFile outDir, String fileName,  Bitmap bmp) {
        if (outDir != null && fileName != null && fileName.length() > 0) {
            OutputStream out = null;

            DocumentFile file = outDir.createFile("image/jpeg", fileName);
            ContentResolver cp = context.getContentResolver();

            try {
                out = cp.openOutputStream(file.getUri());
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                return true;
            } catch (Exception e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    public static boolean copyFileToExtSD(String source, DocumentFile tree, Context context) {
        Log.d("copyFileToExtSD","source=" + source + " dir=" + tree);
        if ( source == null || tree == null) return false;

        File source_file = new File(source);
        DocumentFile destination = tree.createFile(mime(source_file.toURI().toString()), source_file.getName());
        if (destination == null || destination.getUri() == null)  return false;

        OutputStream out = null;
        FileInputStream in = null;
        byte[] buf = null;
        int len = 0;
        try {
            in = new FileInputStream(source_file);
            out = context.getContentResolver().openOutputStream(destination.getUri());
            buf = new byte[16*1024]; // 16 KB
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static String mime(String file) {
        String mime = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        if ( extension != null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
        }
        else {
            mime = "video/mp4"; // default type
        }
        return mime;
    }

    private String[] getExtSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();

        File[] files = context.getExternalFilesDirs("external");
        for (File file : files) {

            if (file == null) continue;

            if (!file.equals(context.getExternalFilesDir("external"))) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w(TAG, "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // keep the non-canonical path
                    }
                    paths.add(path);
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Get full file path from external storage
     *
     * @param treeUri the tree Uri
     * @param sdCardRootPath the root path of the SD card
     * @return the full file path
     */
    private static String getFullPathFromTreeUri(final Uri treeUri, final String sdCardRootPath) {
        if (treeUri == null) { return null; }
        if (sdCardRootPath == null) {
            return File.separator;
        }

        String sdCardRoot = sdCardRootPath;
        if (sdCardRoot.endsWith(File.separator)) {
            sdCardRoot = sdCardRoot.substring(0, sdCardRoot.length() - 1);
        }

        String volumePath = getDocumentPathFromTreeUri(treeUri);

        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        if (volumePath.length() > 0) {
            if (volumePath.startsWith(File.separator)) {
                return sdCardRoot + volumePath;
            } else {
                return sdCardRoot + File.separator + volumePath;
            }
        } else {
            return sdCardRoot;
        }
    }

    private static String getDocumentPathFromTreeUri(final Uri treeUri) {
        final String docId = DocumentsContract.getTreeDocumentId(treeUri);
        final String[] split = docId.split(":");
        if ((split.length >= 2) && (split[1] != null)) {
            return split[1];
        } else {
            return File.separator;
        }
    }

    public Uri getUriFromFile(ContentResolver resolver, String path) {
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), new String[] {MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + " = ?", new String[] {path}, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        }

        int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(imageId)).build();
        cursor.close();

        return uri;
    }

    public int startAudio() {
        synchronized (m_fifoAudio) {
            m_fifoAudio.removeAll();
        }

        if (m_threadPlayAudio == null) {
            m_threadPlayAudio = new ThreadPlayAudio();
            m_threadPlayAudio.start();
        }

        return p2pDevOpt.startAudio();
    }

    public int stopAudio() {
        int result = p2pDevOpt.stopAudio();

        if (m_threadPlayAudio != null) {
            synchronized (m_threadPlayAudio) {
                m_threadPlayAudio.stopThread();
                m_threadPlayAudio = null;
            }
        }

        synchronized (m_fifoAudio) {
            m_fifoAudio.removeAll();
        }

        return result;
    }

    public int getSDCardStatus() {
        if (deviceInfo == null || deviceInfo.getTotalSDCardCapacity() <= 0) {
            return 3;
        }

        return sdCardStatus;
    }

    public int manualRecord() {
        return p2pDevOpt.manualRecord();
    }

    public int startVideo() {
        synchronized (m_fifoVideo) {
            m_fifoVideo.removeAll();
        }
        if (m_threadPlayVideo == null) {
            m_threadPlayVideo = new ThreadPlayVideo();
            m_threadPlayVideo.start();
        }
        m_threadPlayVideo.paused = false;

        return p2pDevOpt.startVideo();
    }
}
