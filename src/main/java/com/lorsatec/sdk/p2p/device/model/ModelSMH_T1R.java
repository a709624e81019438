/*
 * ModelTypeMT7688 variant whose only override turns on bi-directional intercom.
 */
package com.lorsatec.sdk.p2p.device.model;

public class ModelSMH_T1R extends ModelTypeMT7688 {
	@Override
	public boolean isSupportBiDirectionalIntercom() {
		return true;
	}
}
