package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.ICAidManage.
 */
public class ICAidResult {
	public CommEnum.COMMRET commResult;
	public byte[] aid;
	public int aidLen;
}
