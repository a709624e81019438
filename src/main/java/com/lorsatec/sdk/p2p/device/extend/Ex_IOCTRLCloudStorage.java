/*
 * Holds cloud storage settings. It parses a 4-byte reply into category, reserve event, overwrite
 * and enable values, builds a 4-byte request from a reserve event and a recycle flag, and hands
 * out zeroed query payloads. The parsed fields and the byts request buffer are separate, and
 * setData never touches byts.
 */
package com.lorsatec.sdk.p2p.device.extend;

public class Ex_IOCTRLCloudStorage
{
	public static final int LEN_HEAD = 4;
	
	
	public static final int CLOUD_OFF = 0;
	public static final int CLOUD_GOOGLE = 1;
	public static final int CLOUD_DROPBOX = 2;
	
	public static final int CLOUD_ICLOUD = 3;
	public static final int CLOUD_ONE_DRIVE = 4;
	public static final int CLOUD_BAIDU = 5;
	
	
	/**
	 * Reserve event choices as decimal strings; getReserverEventIndex matches values against
	 * these.
	 */
	String[] cloud_reserve_event = new String[] {"30", "40", "50"};
	
	byte[] byts = new byte[LEN_HEAD];
	
	int cloudCategory = 0;
	int reserveEvent = 0;
	int overwrite = 0;
	
	/**
	 * 0 means off, 1 means on.
	 */
	int enable = 0;
	
	public Ex_IOCTRLCloudStorage()
	{
		this.reset();       
	}
	
	/**
	 * Byte 1 takes the low 8 bits of reserveEvent and byte 2 the recycle flag; bytes 0 and 3 stay
	 * zero, and the parsed fields keep their initial 0.
	 */
	public Ex_IOCTRLCloudStorage(int reserveEvent, boolean recycle)
	{
		java.util.Arrays.fill(byts, (byte)0);
		
		byts[1] = (byte) reserveEvent;
		byts[2] = (byte) (recycle ? 1:0);
	}
	
	
	public void setData(byte[] byts)
	{
		// A null array or one shorter than 4 bytes clears everything instead of being read in
		// part.
		if(null == byts || byts.length < Ex_IOCTRLCloudStorage.LEN_HEAD)
		{
			this.reset();
			return;
		}
		
		// Bytes are masked with 0xFF, so 0xC8 reads as 200, not -56.
		cloudCategory = (int)(byts[0] & 0xFF);
		reserveEvent = (int)(byts[1] & 0xFF);
		overwrite = (int)(byts[2] & 0xFF);
		enable = (int)(byts[3] & 0xFF);		
	}
	
	private void reset()
	{
		java.util.Arrays.fill(byts, (byte)0);
		
		cloudCategory = 0;
		reserveEvent = 0;
		overwrite = 0;
		enable = 0;
	}
	
	public int getReserverEventIndex(int saveevent)
	{
		int index = 0;
		
		for(int i = 0; i < cloud_reserve_event.length; i++)
		{
			// Example: 40 gives index 1; a value not in the list, such as 45, gives 0, the same as
			// "30".
			if(cloud_reserve_event[i].equals(String.valueOf(saveevent)))
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	public String[] getReserverEventList()
	{		
		return cloud_reserve_event;
	}
	
	public int getReserverEventIndex()
	{
		return this.getReserverEventIndex(this.reserveEvent); 
	}
		
	public int getCloudCategory()
	{
		return this.cloudCategory; 
	}
	
	public int getReserveEvent()
	{
		return this.reserveEvent;
	}
	
	public boolean bOverwrite()
	{
		// Only exactly 1 counts as true, so a stored 2 reads as false; bEnable follows the same
		// rule.
		return (this.overwrite == 1);
	}
	
	public boolean bEnable()
	{
		return (this.enable == 1);
	}
	
	

	/**
	 * Returns the held array itself, so changes made by the caller show up in later calls.
	 */
	public byte[] getByts()
	{
		return byts;
	}
	
	public static byte[] getBytsForQueryCloudParameter()
	{
		byte[] byts = new byte[LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);
		
		return byts;
	}
	
	/**
	 * Returns a fresh zeroed 8-byte array on each call, twice the size of the parameter query.
	 */
	public static byte[] getBytsForQueryCloudDeadline()
	{
		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		return byts;
	}
}
