package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.GetEmvICData.
 */
public class GetEmvICDataResult {
	public CommEnum.COMMRET commResult;
	public byte[] PANSN_5F34;
	public byte[] PAN_5A;
	public byte[] TRACK2EQUDATA_57;
	public byte[] APPEXPIREDATE_5F24;
}
