/*
 * Sends the external GPIO control request that asks for a light setting, and stores the state
 * bytes of a reply.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

import java.util.Arrays;

public class Ex_IOCTRLLightSwitch {

	private P2PDev m_curCamera;
	public final static int LEN_HEAD = 8;

	int GPIO_ctrl_A = 0;
	byte mode = 0;

	public static final int IOCTRL_TYPE_EXTERN_GPIO_CTRL_REQ = 0xC0;
	public static final int IOCTRL_TYPE_EXTERN_GPIO_CTRL_RESP = 0xC1;

	public Ex_IOCTRLLightSwitch(P2PDev dev) {
		m_curCamera = dev;
	}

	public void setData(byte[] buf) {
		// Byte 0 is the on/off state and byte 7 is the mode; buf must hold at least 8 bytes.
		GPIO_ctrl_A = buf[0];
		mode = buf[7];
	}

	public int getLightStatus() {
		// is on
		return GPIO_ctrl_A;
	}

	public int sendIOCtrl_fetchLightSetting() {
		// mode = 0（仅关闭灯光模式，屏蔽报警）
		// mode = 1（仅打开灯光模式，屏蔽报警）
		// mode = 2 （频闪模式）
		byte param = 0x01;
		// Sends byte 0 = 0 and byte 7 = 0x01 and returns whatever sendIOCtrl_outer returns.
		return sendIOCtrl_LightSwitch(false, param);
	}

	private int sendIOCtrl_LightSwitch(boolean bOpen, byte param) {
		byte[] l_sw = new byte[8];
		Arrays.fill(l_sw, (byte) 0);
		l_sw[0] = bOpen ? (byte) 1 : (byte) 0;
		l_sw[7] = param;

		// m_curCamera must be non-null, since it is used without a check.
		return m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_EXTERN_GPIO_CTRL_REQ,
				l_sw, l_sw.length);
	}

}
