package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.ReadPosInfo.
 */
public class ReadPosInfoResult {
	public CommEnum.COMMRET commResult;
	public String sn;
	public CommEnum.POSSTATUS initStatus;
	public byte btype;
	public String posVer;
	public String dataVer;
	public String customInfo;
}
