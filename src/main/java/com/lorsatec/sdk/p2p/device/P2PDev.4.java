package com.lorsatec.sdk.p2p.device;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import com.lorsatec.sdk.general.DebugLog;
import com.lorsatec.sdk.p2p.device.extend.CustomerNameEnum;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;
import com.lorsatec.sdk.p2p.device.extend.FWVersion;
import com.lorsatec.sdk.p2p.device.model.ModelHelperSDK;
import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PDev {
    protected P2PDevBaseOpt p2pDevOpt;
    private final String TAG = P2PDev.class.getSimpleName()+ "@" + Integer.toHexString(hashCode());
    protected int frameRate = 0;
    protected int fwVersionInt = 0;
    protected int batteryMode = -1;
    protected long _id = 0L;
    protected long remainingCapacity = 0L;
    protected String cam_name = ""; // camera name
    protected String dev_id1 = ""; // device DID
    protected String view_pwd = ""; // view password
    protected String strModelOfDevInfo = "";
    protected String deviceType = null;
    protected String lowerMac = ""; // camera mac address
    protected Bitmap snapshot = null;
    protected boolean b_new_firmware = false;
    public ModelHelperSDK mParam = new ModelHelperSDK();
    protected ThreadDownload m_threadDownload = null;
    protected CustomerNameEnum customerName = CustomerNameEnum.None;
    protected Ex_IOCTRLDeviceInfoResp stDevInfo = null;

    public boolean isSupportFirmwareUpgradeByApp() {
        switch (mParam.getModel())
        {
            case 3:
                return true;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                if (null != stDevInfo) {
                    if(stDevInfo.getFWVersionObj().compareTo(FWVersion.create(false, new byte[]{})) != 1){
                    	DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support version! " + stDevInfo.getFWVersionObj());                	
                    	return false;
                    }else if(FWVersion.create(false, new byte[]{}).compareTo(stDevInfo.getFWVersionObj()) == 1){
                    	return false;
                    }else{
                    	DebugLog.i(TAG, "isSupportFirmwareUpgrade(): This is the latest version! " + stDevInfo.getFWVersionObj());
                        return false;
                    }
                } else {
                    DebugLog.v(TAG, "isSupportFirmwareUpgrade(): No data! ");
                    return false;
                }
            }
            default: {
            	DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support device! " + stDevInfo);
                return false;
            }
        }
    }

    public boolean isSupportFirmwareUpgradeAutomatically() {
        if (!this.mParam.isSupportFirmwareAutoUpgraid()) {
            return false;
        }
        if (null != stDevInfo) {
            if(!stDevInfo.firmwareNeedUpgrade()){
            	DebugLog.i(TAG, "isSupportFirmwareUpgradeAutomatically(): This is the latest version! " + stDevInfo.getFWVersionObj());
            }
            return stDevInfo.firmwareNeedUpgrade();
        } else {
            DebugLog.v(TAG, "isSupportFirmwareUpgradeAutomatically(): No data! ");
            return false;
        }
    }

    public String getCam_name() {
        return cam_name;
    }

    public void setCam_name(String cam_name) {
        this.cam_name = cam_name;
    }

    public String getDev_id1() {
        return dev_id1;
    }

    public void setDev_id1(String dev_id1) {
        this.dev_id1 = dev_id1;
        // OV series devices get their own option handler
        p2pDevOpt = isOVSeries() ? new P2PDevOVSeriesOpt(this) : new P2PDevBaseOpt(this);
    }

    public String getView_pwd() {
        return view_pwd;
    }

    public void setView_pwd(String view_pwd) {
        this.view_pwd = view_pwd;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long id) {
        _id = id;
    }

    public String getDownloadVideoTempName() {
        return m_threadDownload != null ? m_threadDownload.getVideoTempName() : "";
    }

    public String getDownloadVideoName() {
        return m_threadDownload != null ? m_threadDownload.getVideoName() : "";
    }

    public String getVideoSubName() {
        if (isOVSeries()) {
            return "";
        }
        return mParam.getVideoSubName();
    }

    public boolean renameDownloadVideo(String oldName, String newName) {
        if (oldName != null && newName != null && !oldName.equals("") && !newName.equals("")) {
            boolean renamed = new File(getStoragePath(), oldName).renameTo(new File(getStoragePath(), newName));
            Log.v("", "rename " + oldName + "" + newName + "" + renamed);
            return renamed;
        }
        return false;
    }

    public boolean deleteDownloadVideo(String name) {
        if (name != null && !name.equals("")) {
            return new File(getStoragePath(), name).delete();
        }
        return false;
    }

    public void deleteAllDownloadFiles(){
        if (isOvSerial()){
            deleteFile(new File(getRootFolderPath()));
        }else {
            deleteFile(new File(getStoragePath()));
        }
    }
    private void deleteFile(File file){
        if(file.isDirectory()){
            File[] files = file.listFiles();
            for (File file1: files){
                 deleteFile(file1);
            }
        }
        file.delete();
    }

    public static boolean checkOvSerial( String did )
    {
        if( did == null )
            return false;
        else if( checkSensorCam(did) || checkDdv(did) )
            return true;
        else
            return false;
    }

    public static boolean checkSensorCam( String did )
    {
        if( did == null )
            return false;
        return did.startsWith( "" );
    }

    public static boolean checkDdv( String did )
    {
        if( did == null )
            return false;
        return did.startsWith( "" );
    }

    public static boolean checkMpTest( String did )
    {
        if( did == null )
            return false;
        return did.equalsIgnoreCase( "" );
    }

    public boolean isAudioSupported() {
        if (isOvSerial()) {
            if (checkSensorCam(getDev_id1()) && deviceType != null && deviceType.equalsIgnoreCase("SAPPAS")) {
                return false;
            }
            return true;
        }
        return mParam.isSupportAudio();
    }

    public boolean isBatterySupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
    
    /**
     * Advanced setting feature support.
     * @return true for SensorCam and DDV devices, else whether the model supports it
     */
    public boolean isAdvancedSettingSupported(){
    	if( checkSensorCam(getDev_id1()) || checkDdv(getDev_id1()) )
            return true;
        else
            return mParam.isSupportAdvancedSetting();
    }

    public boolean isCloudSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
    
    /**
     * Change password feature support.
     * @return false for models 0, 1, 2 and for an empty DID, else true
     */
    public boolean isChangePasswordSupported() {
    	return mParam.getModel() != 2 && mParam.getModel() != 1 &&
    		    mParam.getModel() != 0 && getDev_id1().equalsIgnoreCase( "" ) == false;
    }
    
    public boolean isEventListSupported() {
    	return mParam.getModel() != 0;
    }
    
    public boolean isPtzZeroSupported() {
    	if( mParam.isSupportPTZ() )
    		return true;
    	else
    		return false;
    }
    
    public boolean isSetupWizardSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
	
	/**
     * Builds the Wifi AP SSID of a camera from its did.
	 * @param strDev_id The device did string
     * @return null for wrong strDev_id, else an Wifi AP SSID
     */
    public static String getCameraSsid( String strDev_id ) {
        String strRet = null;
        if ( null != strDev_id ) {
        	strRet = getCameraSsidHead(strDev_id);
	        if( null != strRet ){
                strRet += strDev_id.substring( 4, 11 );
	        }
        }
        return strRet;
    }

    /**
     * Gives the head of the Wifi AP SSID of a camera from its did.
     * @param strDev_id The device did string
     * @return null for wrong strDev_id, else the SSID head
     */
    public static String getCameraSsidHead( String strDev_id ){
    	String strRet = null;
    	if ( null != strDev_id ) {
	         if( checkDdv(strDev_id) )
	        	 strRet = "";
	         else if( checkSensorCam(strDev_id) )
	        	 strRet = "SensorCam";
    	}
        return strRet;
    }

    /**
     * check input ssid is a AP SSID or not
     * @return if input ssid is a AP SSID then return true esle return false
     */
    public static boolean isCameraAp( String strDev_id )
    {
        if( strDev_id.startsWith("") ||
                strDev_id.startsWith("SensorCam-") ||
        		strDev_id.startsWith("") || 
                	strDev_id.startsWith("") )
            return true;
        else
            return false;
    }
	
    /**
     * Find the 17-character DID inside a longer string.
     * @param padid only ASCII code, at least 17 chars
     * @return null for not found pattern, else the found DID
     */
    public static String findDidInStringArrays( String padid ) {
    	String strRet = null;
    	if( null != padid ){
	        if (padid.length() >= 17){
	            Pattern p = Pattern.compile( "" );
	            Matcher m = p.matcher( padid );
	            if( m.find() ) {
	            	strRet = padid.substring( m.start(), m.start() + 17 );
	            }
	        } 
    	}
    	
    	return strRet;
    }
    
    /**
     * Check a 17- or 15-character String against the DID pattern.
     * @return true for a DID pattern match, else return false.
     */
    public static boolean checkDidPattern( final String did ) {
        boolean bRet = false;
        if( did != null && did.length() == 17){
        	Pattern p = Pattern.compile( "" );
            Matcher m = p.matcher( did );
            bRet = m.find();
        }else if( did != null && did.length() == 15 ){
        	Pattern p = Pattern.compile( "" );
            Matcher m = p.matcher( did );
            bRet = m.find();
        }else
        	bRet = false;
        return bRet;
    }

    public int getFrameRateSetting(){
    	if( checkSensorCam( getDev_id1() ) || checkDdv( getDev_id1() ) )
    	{
	    	return frameRate;
    	}else
    		return 0;
    }
    
    public void setModelOfDevInfo(String typeDevInfo){
        if (typeDevInfo == null) {
            typeDevInfo = "";
        }
        this.strModelOfDevInfo = typeDevInfo;
        if (isOvSerial()){
            mParam.parseModel("");
            this.deviceType = typeDevInfo;
        }else {
            mParam.parseModel(typeDevInfo);
        }
    }

    public String getLowerMac() {
    	return lowerMac;
    }

    public String getModelOfDevInfo(){
        if (isOvSerial()) {
            return deviceType;
        }else {
            return strModelOfDevInfo;
        }
    }

    protected static int getCommandType(String did_arg) {
        int commandType = 0;

        if (checkSensorCam(did_arg) || checkDdv(did_arg)) {
            commandType = 1;
        }

        return commandType;
    }
    
    protected byte[] combinedByteArrays(byte[] byteArray1, byte[] byteArray2) {
    	byte[] combined = new byte[byteArray1.length + byteArray2.length];
        System.arraycopy(byteArray1, 0, combined, 0, byteArray1.length);
        System.arraycopy(byteArray2, 0, combined, byteArray1.length, byteArray2.length);
        return combined;
    }
    
    public boolean isAvCommandRetrySupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }
    
    public boolean isPhotoRecordSupported()
    {
        return checkSensorCam( getDev_id1() ) || checkDdv( getDev_id1()
        );
    }

    public boolean isRingSupported() {
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isSnapshotSupported()
    {
    	return mParam.getModel() != 1 && mParam.getModel() != 0;
    }

    public boolean isRecordSupported()
    {
    	return mParam.getModel() != 1 && mParam.getModel() != 0;
    }

    public boolean isManualRecordSupported()
    {
    	return mParam.getModel() != 1 && mParam.getModel() != 2 && mParam.getModel() != 0;
    }

    public boolean isIntercomSupported(){
        return mParam.getModel() == 6 ||
                mParam.getModel() == 11 ||
                mParam.getModel() == 7 ||
                mParam.getModel() == 9 ||
                mParam.getModel() == 8 ||
                checkDdv(getDev_id1());
    }
    public boolean isDownloadFileSupported()
    {
    	return mParam.getModel() != 2 && mParam.getModel() != 1 && mParam.getModel() != 3 && mParam.getModel() != 0;
    }
    
    public boolean isMultipleChannelSupported() {
    	return mParam.getModel() == 2 || mParam.getModel() == 1;
    }
    
    public boolean isDoorOpenSupported() {
    	if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isDoorOpenWithoutPowerSupported(){
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isMotionDetectSupported(){
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) ||
                        deviceType.equalsIgnoreCase( "" ) )))
            return false;
        else
            return true;
    }

    public boolean isBiDirectionalIntercomSupported(){
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( ""  ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isNightModeSupported() {
            if (isOvSerial()) {
                if (deviceType != null && (deviceType.equalsIgnoreCase("SAPPAS") ||
                        deviceType.equalsIgnoreCase("SAPPAAS") ||
                        deviceType.equalsIgnoreCase("SAPP-GS") ||
                        deviceType.equalsIgnoreCase("") ||
                        deviceType.equalsIgnoreCase("SAPP-HS") ||
                        deviceType.equalsIgnoreCase("") ||
                        customerName == CustomerNameEnum.Smartware)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
    }

    public boolean isStatusLedSupported() {
        if (isOvSerial()) {
            return customerName == CustomerNameEnum.Smartware;
        } else {
            return false;
        }
    }

    public boolean isRelayTriggerSupported() {
        if( checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    public boolean isFirmwareUpdateSupported() {
        if(checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ))){
            return true;
        } else if ((checkSensorCam(getDev_id1()) && fwVersionInt >= 639)){
            return true;
        } else if (checkDdv(getDev_id1()) && (deviceType != null &&
                (deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) ||
                  deviceType.equalsIgnoreCase( "" ) ||
                 deviceType.equalsIgnoreCase( "" ) )))
            return true;
        else
            return false;
    }

    /**
     * Video file path
     */
    public String getStoragePath()
    {
        File recFile = null;

        String did_temp = getDev_id1();

        String[] storfile = did_temp.split("-");
        if( storfile.length == 3 ){
            String filepath = "";
            filepath += storfile[1];
            recFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" +filepath );
        }else{
            recFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
        }

        if (!recFile.exists()) {
            try {
                recFile.mkdir();
            } catch (SecurityException e) {
            }
        }

        return recFile.getAbsoluteFile().toString() + "/";
    }

    public String parseVideoName(long timeinsec) {
        return "video_" + dateToString(timeinsec, null);
    }

    public long getRemainingCapacity() {
        return remainingCapacity;
    }
    
    public Bitmap getSnapshot() {
    	return snapshot;
    }

    public void setSnapshot(Bitmap snap) {
    	this.snapshot = snap;
    }

    public boolean isNewFirmware( ) {
    	return b_new_firmware;
    }

    public int getBatteryMode() {
        return batteryMode;
    }


    public boolean isFileVersionGreater( File file )
    {
        boolean bRet = false;
    	try { 
    	   String strver = parseXMLTag( file, "version" );
    	   int nver = Integer.parseInt( strver );
    	   nver %= 10000;
    		 
    	   if( fwVersionInt != 0 && nver > fwVersionInt ) 
    		   bRet = true;
    	}catch( Exception e ) { e.printStackTrace(); } 
        return bRet;
    }
    public String getVersionCodeFromFile( File file )
    {
        try {
            String strver = parseXMLTag(file, "version");
            int nver = Integer.parseInt( strver );
            nver %= 10000;

            return String.format(Locale.getDefault(), "", nver / 1000 % 10, nver / 100 % 10, nver / 10 % 10, nver % 10);
        }catch( Exception e )
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public boolean isDoorbellSettingSupported(){
    	if( checkDdv(getDev_id1()) && (deviceType != null &&
    	        (deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                 deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                 deviceType.equalsIgnoreCase( "" ) ||
    	                 deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" ) ||
    	                deviceType.equalsIgnoreCase( "" )  )))
    	    return true;
    	else
    	    return false;
    }

    public boolean isWakeUpSupported() {
        if (isOvSerial()) {
            if (deviceType != null && (deviceType.equalsIgnoreCase("SAPP-GS") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("SAPP-HS") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase(""))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    public boolean isRFSupported() {
        if (isOvSerial()) {
            if (deviceType != null && (deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase("") ||
                    deviceType.equalsIgnoreCase(""))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
