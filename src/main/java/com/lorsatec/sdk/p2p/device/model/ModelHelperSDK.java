package com.lorsatec.sdk.p2p.device.model;

import java.util.Locale;

/**
 * Holds the model of one device. parseModel takes the model string of the device info and picks
 * the matching Model* class, and the capability queries are answered by that class. Before a
 * parse, or for a model string no class matches, getModel() is MODEL_UNKNOWN and every query
 * answers false.
 *
 * getModel() gives the model type number that P2PDev tests and that is stored as
 * system_type_num. Variants share the number of the type they extend. 1 and 2 are the
 * multi-channel numbers P2PDev still tests for; no model name here gives them.
 */
public class ModelHelperSDK {
	public static final int MODEL_UNKNOWN = 0;
	public static final int MODEL_OV788 = 3;
	public static final int MODEL_GM8136 = 4;
	public static final int MODEL_RTS3904 = 5;
	public static final int MODEL_GM8126 = 6;
	public static final int MODEL_GM8126RVDP = 7;
	public static final int MODEL_GM8136RVDP = 8;
	public static final int MODEL_RTS3904RVDP = 9;
	public static final int MODEL_WAPP_LS = 10;
	public static final int MODEL_MT7688 = 11;

	private int nModel = MODEL_UNKNOWN;
	private String strModelName = "";
	private ModelInterface modelInterface = null;

	/**
	 * The name is compared without case, and '-' or a space counts as '_', so "rvdp-js" finds
	 * ModelRVDP_JS. Each call replaces the result of the one before.
	 */
	public void parseModel(String model) {
		strModelName = model;
		String name = model.trim().toUpperCase(Locale.US).replace('-', '_').replace(' ', '_');

		switch (name) {
		case "OV788":
			nModel = MODEL_OV788;
			modelInterface = null;
			break;
		case "GM8136":
			nModel = MODEL_GM8136;
			modelInterface = new ModelTypeGM8136();
			break;
		case "RTS3904":
			nModel = MODEL_RTS3904;
			modelInterface = new ModelTypeRTS3904();
			break;
		case "GM8126":
			nModel = MODEL_GM8126;
			modelInterface = new ModelTypeGM8126();
			break;
		case "GM8126RVDP":
			nModel = MODEL_GM8126RVDP;
			modelInterface = new ModelTypeGM8126RVDP();
			break;
		case "GMAPP_3D":
			nModel = MODEL_GM8126RVDP;
			modelInterface = new ModelGMAPP_3D();
			break;
		case "GM8136RVDP":
			nModel = MODEL_GM8136RVDP;
			modelInterface = new ModelTypeGM8136RVDP();
			break;
		case "RVDP_DSI":
			nModel = MODEL_GM8136RVDP;
			modelInterface = new ModelRVDP_DSI();
			break;
		case "RVDP_EGS":
			nModel = MODEL_GM8136RVDP;
			modelInterface = new ModelRVDP_EGS();
			break;
		case "RVDP_ES":
			nModel = MODEL_GM8136RVDP;
			modelInterface = new ModelRVDP_ES();
			break;
		case "RVDP_JS":
			nModel = MODEL_GM8136RVDP;
			modelInterface = new ModelRVDP_JS();
			break;
		case "RTS3904RVDP":
			nModel = MODEL_RTS3904RVDP;
			modelInterface = new ModelTypeRTS3904RVDP();
			break;
		case "RVDP_RAS":
			nModel = MODEL_RTS3904RVDP;
			modelInterface = new ModelRVDP_RAS();
			break;
		case "WAPP_LS":
			nModel = MODEL_WAPP_LS;
			modelInterface = new ModelWAPP_LS();
			break;
		case "WAPP_LSC":
			nModel = MODEL_WAPP_LS;
			modelInterface = new ModelWAPP_LSC();
			break;
		case "WAPP_LSD":
			nModel = MODEL_WAPP_LS;
			modelInterface = new ModelWAPP_LSD();
			break;
		case "WAPP_LSE":
			nModel = MODEL_WAPP_LS;
			modelInterface = new ModelWAPP_LSE();
			break;
		case "WAPP_LSEA":
			nModel = MODEL_WAPP_LS;
			modelInterface = new ModelWAPP_LSEA();
			break;
		case "WAPP_LSEL":
			nModel = MODEL_WAPP_LS;
			modelInterface = new ModelWAPP_LSEL();
			break;
		case "MT7688":
			nModel = MODEL_MT7688;
			modelInterface = new ModelTypeMT7688();
			break;
		case "SMH_T1R":
			nModel = MODEL_MT7688;
			modelInterface = new ModelSMH_T1R();
			break;
		default:
			nModel = MODEL_UNKNOWN;
			modelInterface = null;
			break;
		}
	}

	public int getModel() {
		return nModel;
	}

	/**
	 * The model string last given to parseModel, as it was given; "" before any parse.
	 */
	public String getModeName() {
		return strModelName;
	}

	/**
	 * "" when no model class is known.
	 */
	public String getVideoSubName() {
		return modelInterface != null ? modelInterface.getVideoSubName() : "";
	}

	public boolean isRVDP() {
		return modelInterface != null && modelInterface.isRVDP();
	}

	/**
	 * True when the model's largest video mode is a 16:9 one (720p or 1080p).
	 */
	public boolean isSupportWideScreen() {
		if (modelInterface == null)
			return false;
		String maxVideoMode = modelInterface.getMaxVideoMode();
		return "720p".equals(maxVideoMode) || "1080p".equals(maxVideoMode);
	}

	/**
	 * True when the model has more than one camera.
	 */
	public boolean isSupportMultiCamera() {
		return modelInterface != null && modelInterface.getSupportCameraCount() > 1;
	}

	public boolean isSupportPTZ() {
		return modelInterface != null && modelInterface.isSupportPTZ();
	}

	public boolean isSupportPTZ_Advanced() {
		return modelInterface != null && modelInterface.isSupportPTZ_Advanced();
	}

	public boolean isSupportLightSwitch() {
		return modelInterface != null && modelInterface.isSupportLightSwitch();
	}

	public boolean isSupportMultiHD() {
		return modelInterface != null && modelInterface.isSupportMultiHD();
	}

	public boolean isSupportBiDirectionalIntercom() {
		return modelInterface != null && modelInterface.isSupportBiDirectionalIntercom();
	}

	public boolean isSupportSecurityDisable() {
		return modelInterface != null && modelInterface.isSupportSecurityDisable();
	}

	public boolean isSupportCaptureLiveVideo() {
		return modelInterface != null && modelInterface.isSupportCaptureLiveVideo();
	}

	public boolean isSupportRecordManually() {
		return modelInterface != null && modelInterface.isSupportRecordManually();
	}

	public boolean isSupportAudio() {
		return modelInterface != null && modelInterface.isSupportAudio();
	}

	public boolean isSupportIntercom() {
		return modelInterface != null && modelInterface.isSupportIntercom();
	}

	public boolean isSupportDoorLock1() {
		return modelInterface != null && modelInterface.isSupportDoorLock1();
	}

	public boolean isSupportDoorLock2() {
		return modelInterface != null && modelInterface.isSupportDoorLock2();
	}

	public boolean isSupportLockMode() {
		return modelInterface != null && modelInterface.isSupportLockMode();
	}

	public boolean isSupportRealMultiChannel() {
		return modelInterface != null && modelInterface.isSupportRealMultiChannel();
	}

	public boolean isSupportMotionMask() {
		return modelInterface != null && modelInterface.isSupportMotionMask();
	}

	public boolean isSupportTimeStamp() {
		return modelInterface != null && modelInterface.isSupportTimeStamp();
	}

	public boolean isSupportFirmwareAutoUpgraid() {
		return modelInterface != null && modelInterface.isSupportFirmwareAutoUpgraid();
	}

	public boolean isSupportAdvancedSetting() {
		return modelInterface != null && modelInterface.isSupportAdvancedSetting();
	}

	public boolean isSupportCloud() {
		return modelInterface != null && modelInterface.isSupportCloud();
	}

	public boolean isSupportSwMotionDetect() {
		return modelInterface != null && modelInterface.isSupportSwMotionDetect();
	}

	public boolean isSupportPirMotionDetect() {
		return modelInterface != null && modelInterface.isSupportPirMotionDetect();
	}

	public boolean isSupportIpdMotionDetect() {
		return modelInterface != null && modelInterface.isSupportIpdMotionDetect();
	}
}
