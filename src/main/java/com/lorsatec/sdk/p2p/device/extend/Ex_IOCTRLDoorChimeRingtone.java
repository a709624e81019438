/*
 * Holds door chime settings read from the first four bytes of a reply. It also builds an 8-byte
 * request that carries only the RF433 chime index, in byte 3. That index is stored one above the
 * value callers use.
 */
package com.lorsatec.sdk.p2p.device.extend;

public class Ex_IOCTRLDoorChimeRingtone
{
	public static final int LEN_HEAD = 8;
	
	public static final int GET_RVDP_DOOR_BELL_REQ 	= 152;
	public static final int GET_RVDP_DOOR_BELL_RESP 	= 153;
	
	public static final int SET_RVDP_DOOR_BELL_REQ 	= 97;
	public static final int SET_RVDP_DOOR_BELL_RESP 	= 98;



	
	private byte doorbellIndex = 0;
	private byte doorbellInterval = 0;  
	private byte doorbellVolume = 0;
	
	private byte rf433ChimeIndex = 0;
	
	
	public Ex_IOCTRLDoorChimeRingtone()
	{
		this.reset();       
	}
	
	public Ex_IOCTRLDoorChimeRingtone(byte[] bytes)
	{
		// Needs an array of at least 4 bytes.
		getData(bytes);
	}
	
	private void reset()
	{
		doorbellIndex = 0;
		doorbellInterval = 0;
		doorbellVolume = 0;
		rf433ChimeIndex = 0;
	}
	
	public void getData(byte[] byts)
	{
		doorbellIndex = byts[0];
		doorbellInterval = byts[1];  
		doorbellVolume = byts[2];
		
		rf433ChimeIndex = byts[3];
	}
	
	
	/**
	 * 获取继电器返回的门铃铃声序号 (0 -> 0xFE, 0xFF 保持不变, 其余减1)
	 */
	public int getRF433DoorChimeRingtone()
	{
		if((rf433ChimeIndex & 0xFF) == 0)
		{
			return 0xFE;
		}
		else if((rf433ChimeIndex & 0xFF) == 0xFF)
		{
			return 0xFF;
		} 
		
		// Example: a stored 3 gives 2.
		return ((rf433ChimeIndex & 0xFF) -1);
	}
	
	public void setRF433DoorChimeRingtone(int ringtoneIndex)
	{
		// Example: 2 is stored as 3, while -1 is stored as 0, which the getter reports as 0xFE.
		rf433ChimeIndex =(byte) (ringtoneIndex + 1);
	}
	

	public byte[] getBytes()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);
		
		// Bytes 0-2 stay zero; the doorbell index, interval and volume are not written.
		byts[3] = rf433ChimeIndex;
		
		return byts;
	}
}
