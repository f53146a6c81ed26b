package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.CalData.
 */
public class CalDataResult {
	public CommEnum.COMMRET commResult;
	public byte[] dataBlock;
}
