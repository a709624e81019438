/*
 * Sends pan/tilt commands of type 9 as 8-byte payloads, with the direction code in byte 0 and a
 * step in byte 1. Every send first passes the same array to updateRecvIOCtrl and then to
 * sendIOCtrl_outer. LongClickToCenter maps a touch point onto a 5-unit grid of the view. It then
 * sends at most one horizontal move followed by one vertical move, with a larger step the farther
 * the cell is from the middle.
 */
package com.lorsatec.sdk.p2p.device.extend;

import com.lorsatec.sdk.p2p.device.P2PDev;

public class EX_IOCTRL_PTAction {

	public final static int IOCTRL_TYPE_PTZ_COMMAND = 9;
	
	P2PDev m_curCamera = null;
		
	public EX_IOCTRL_PTAction(P2PDev p2pdev) {
		m_curCamera = p2pdev;
	}
	
	/**
	 * command(PT command) => 1: up, 2: down, 3: left, 4: right
	 */
    public int sendIOCtrl_PTAction(int command, int step)
    {
    	byte[] byts = new byte[8];
    	java.util.Arrays.fill(byts, (byte)0);
    	
    	// Command and step are cast to byte, so only their low 8 bits reach the device.
    	byts[0] = (byte) command;
    	byts[1] = (byte) step;

    	m_curCamera.updateRecvIOCtrl(IOCTRL_TYPE_PTZ_COMMAND, byts);
    	return m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_PTZ_COMMAND, byts, byts.length);
    }
    
    /**
     * @param command
     * 1: up, 2: down, 3: left, 4: right
     * @param step
     * only sent when in the range 0..2, otherwise 0
     */
    public void sendIOCtrl_PTAction_new(int command, int step)
    {
        byte[] byts = new byte[8];
        java.util.Arrays.fill(byts, (byte) 0);

        byts[0] = (byte) command;

        // A step outside 0..2, such as 5 or -1, leaves byte 1 at zero rather than being clamped to
        // the nearest end.
        if(step >= 0 && step <= 2){
            byts[1] = (byte) step;
        }

        m_curCamera.updateRecvIOCtrl(IOCTRL_TYPE_PTZ_COMMAND, byts);
        // Unlike sendIOCtrl_PTAction, the send result is dropped.
        m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_PTZ_COMMAND, byts, byts.length);
    }

	public void LongClickToCenter(float x,float y,float mViewWidth,float mViewHight)
	{
		// A zero or negative view size is rejected before the grid division, and nothing is sent.
		if(mViewWidth <= 0 || mViewHight <= 0)
			return;
		
		calculateLongClickToCenter(x, y, mViewWidth, mViewHight);
	}
	
	private void calculateLongClickToCenter(float x,float y,float mViewWidth,float mViewHight)
	{
		int respX = 0;
		int respY = 0;
		
		
		//row 乘以5 除以ViewWidth units of Grid (布局预览的单位为1/5)
		int caseX = Math.round(x*5/mViewWidth);
		DebugName.Debug(
			DebugName.LONG_CLICK_TO_CENTER, 
			"calculateLongClickToCenter", 
			"EX_IOCTRL_PTAction", 
			"x=" + 
			x + 
			" y=" + 
			y + 
			" mViewWidth=" + mViewWidth + 
			" mViewHight=" + mViewHight + 
			"\n case(x)=" + 
			caseX + 
			" case(y)=" + 
			Math.round(y*5/mViewHight));

		// Rounding x*5/width gives 0..5 for points inside the view. For a width of 500, x=120
		// gives 1.2 → 1 → moveLeft(2), x=250 gives 2.5 → 3 → moveRight(2) because Math.round
		// rounds halves up, and x=480 gives 4.8 → 5 → moveRight(4). Points outside the view fall
		// to default and do not move.
		switch(Math.round(x*5/mViewWidth))
		{
			case 0:
			{
				respX = moveLeft(4);
				break;
			}
	
			case 1:
			{
				respX = moveLeft(2);
				break;
			}
			
			// Case 2 covers x from 30% up to, but not including, 50% of the width, and no
			// horizontal move is sent there.
			case 2:
			{
				//center units of viewWidth
				break;
			}
			
			case 3:
			{
				respX = moveRight(2);
				break;
			}
			
			case 4:
			{
				respX = moveRight(4);
				break;
			}
			
			case 5:
			{
				respX = moveRight(4);
				break;
			}
			
			default:
			{
				break;
			}
		}
		
		// Same mapping for y, with code 1 (up) for upper cells and code 2 (down) for lower ones;
		// the vertical command is sent after the horizontal one.
		switch(Math.round(y*5/mViewHight))
		{
			case 0:
			{
				respY = moveUp(4);
				break;
			}
	
			case 1:
			{
				respY = moveUp(2);
				break;
			}
			
			case 2:
			{
				//center units of viewHight
				break;
			}
			
			case 3:
			{ 
				respY = moveDown(2);
				break;
			}
			
			case 4:
			{
				respY = moveDown(4);
				break;
			}
			
			case 5:
			{
				respY = moveDown(4);
				break;
			}
			
			default:
			{
				break;
			}
		}
		
		// Negative send results are only logged; the method returns nothing, so callers cannot see
		// that a move failed.
		if(respX < 0 || respY < 0)
			DebugName.Debug(
				DebugName.LONG_CLICK_TO_CENTER, 
				"calculateLongClickToCenter", 
				"EX_IOCTRL_PTAction", 
				"respX<0 = " + 
				(respX < 0) + 
				" respY<0 = " + 
				(respY < 0));
	}
	
	/**
	 * The four move helpers differ only in the code in byte 0 (1 up, 2 down, 3 left, 4 right), and
	 * each returns what sendIOCtrl_outer returns.
	 */
	private int moveUp(int step)
	{
		DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER, "moveUp", "EX_IOCTRL_PTAction", "step=" + step);

		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		byts[0] = (byte) 1;
		byts[1] = (byte) step;
		
		m_curCamera.updateRecvIOCtrl(IOCTRL_TYPE_PTZ_COMMAND, byts);
		return m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_PTZ_COMMAND, byts, byts.length);
	}

	private int moveDown(int step)
	{
		DebugName.Debug(
			DebugName.LONG_CLICK_TO_CENTER, 
			"moveDown", 
			"EX_IOCTRL_PTAction", 
			"step=" + 
			step);
		
		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		byts[0] = (byte) 2;
		byts[1] = (byte) step;
		
		m_curCamera.updateRecvIOCtrl(IOCTRL_TYPE_PTZ_COMMAND, byts);
		return m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_PTZ_COMMAND, byts, byts.length);
	}
	
	private int moveLeft(int step)
	{
		DebugName.Debug(
			DebugName.LONG_CLICK_TO_CENTER, 
			"moveLeft", 
			"EX_IOCTRL_PTAction", 
			"step=" + 
			step);
		
		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		byts[0] = (byte) 3;
		byts[1] = (byte) step;
		
		m_curCamera.updateRecvIOCtrl(IOCTRL_TYPE_PTZ_COMMAND, byts);
		return m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_PTZ_COMMAND, byts, byts.length);		
	}
	
	private int moveRight(int step)
	{
		DebugName.Debug(
			DebugName.LONG_CLICK_TO_CENTER, 
			"moveRight", 
			"EX_IOCTRL_PTAction", 
			"step=" + 
			step);
		
		byte[] byts = new byte[8];
		java.util.Arrays.fill(byts, (byte)0);
		
		byts[0] = (byte) 4;
		byts[1] = (byte) step;
		
		m_curCamera.updateRecvIOCtrl(IOCTRL_TYPE_PTZ_COMMAND, byts);
		return m_curCamera.sendIOCtrl_outer(IOCTRL_TYPE_PTZ_COMMAND, byts, byts.length);
	}
}
