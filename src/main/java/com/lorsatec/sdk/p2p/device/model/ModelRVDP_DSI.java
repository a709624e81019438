/*
 * ModelTypeGM8136RVDP variant reporting 720p maximum video and Wi-Fi controller support.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelRVDP_DSI extends ModelTypeGM8136RVDP {
	@Override
	public String getMaxVideoMode() {
		return "720p";
	}
	
	@Override
	public boolean isSupportWifiController() {
		return true;
	}
}
