/*
 * Parses a 16-byte audio setting reply into output fields from bytes 0-5 and input fields from
 * bytes 9-14. It also builds a set request that carries only the output volume. The volume on the
 * device is one above the value callers see.
 */
package com.lorsatec.sdk.p2p.device.extend;

public class Ex_IOCTRLDoorbellSpeakerVolume
{
	public static final int LEN_HEAD = 16;
	
	public static final int GET_AUDIO_SETTING_REQ 	= 200;
	public static final int GET_AUDIO_SETTING_RESP 	= 201;
	
	public static final int SET_AUDIO_SETTING_REQ 	= 198;
	public static final int SET_AUDIO_SETTING_RESP 	= 199;



	
	private byte out_CODECID = 0;
	private byte out_SAMPLERATE = 0;        
	private byte out_DATABITS = 0;          
	private byte out_CHANNEL = 0;         
	private int out_VOLUME = 0;             
	private byte out_ECC = 0;               
	
	
	private byte in_CODECID = 0;
	private byte in_SAMPLERATE = 0;         
	private byte in_DATABITS = 0;           
	private byte in_CHANNEL = 0;            
	private byte in_VOLUME = 0;             
	private byte in_ECC = 0;                
	
	
	public Ex_IOCTRLDoorbellSpeakerVolume()
	{
		this.reset();       
	}
	public Ex_IOCTRLDoorbellSpeakerVolume(byte[] bytes)
	{
		getData(bytes);
	}
	
	private void reset()
	{
		out_CODECID=0;
		out_SAMPLERATE=0;        
		out_DATABITS=0;         
		out_CHANNEL=0;        
		out_VOLUME=0;             
		out_ECC=0;               
		
		
		in_CODECID=0;
		in_SAMPLERATE = 0;         
		in_DATABITS = 0;           
		in_CHANNEL = 0;            
		in_VOLUME = 0;             
		in_ECC = 0;  
	}
	
	/**
	 * Needs at least 15 bytes; bytes 6-8 and 15 are not read.
	 */
	public void getData(byte[] byts)
	{
		out_CODECID = byts[0];
		out_SAMPLERATE = byts[1];        
		out_DATABITS = byts[2];          
		out_CHANNEL = byts[3];         
		// Stored as an int taken from a signed byte, so a device value of 0x80 or more becomes
		// negative.
		out_VOLUME = byts[4];             
		out_ECC = byts[5];     
		                 
		
		
		in_CODECID = byts[9];
		in_SAMPLERATE = byts[10];         
		in_DATABITS = byts[11];           
		in_CHANNEL = byts[12];            
		in_VOLUME = byts[13];             
		in_ECC = byts[14];
	}
	
	
	/**
	 * 扬声器音量 (设备值减1, 最小为0)
	 */
	public int getOutVolume()
	{
		// Example: a device value of 5 gives 4, and 0 or a negative value gives 0.
		if(out_VOLUME > 0)
		{
			return (out_VOLUME - 1) ;
		}
		
		return 0;
	}
	
	/**
	 * Returns a fresh 16-byte payload without changing the held volume; all other fields in it are
	 * zero.
	 */
	public byte[] setOutVolume(int volume)
	{
		byte[] byts = new byte[Ex_IOCTRLDoorbellSpeakerVolume.LEN_HEAD];
		java.util.Arrays.fill(byts, (byte)0);
		
		// Example: 4 is written as 5, which getOutVolume reads back as 4.
		byts[4] = (byte) (volume + 1);
		return byts;
	}
}
