package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.CalMac.
 */
public class CalMacResult {
	public CommEnum.COMMRET commResult;
	public byte[] macvalue;
}
