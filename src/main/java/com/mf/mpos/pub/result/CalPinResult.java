package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.CalPin.
 */
public class CalPinResult {
	public CommEnum.COMMRET commResult;
	public byte[] pinBlock;
}
