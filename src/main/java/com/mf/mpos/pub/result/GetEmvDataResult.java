package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.GetEmvData.
 */
public class GetEmvDataResult {
	public CommEnum.COMMRET commResult;
	public byte[] tlvData;
	public short nDatalen;
	public byte[] randomdata;
	public String pansn;
	public String pan;
	public String expiredate;
	public String track2;
}
