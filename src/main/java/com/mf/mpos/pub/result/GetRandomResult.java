package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.GetRandomNum.
 */
public class GetRandomResult {
	public CommEnum.COMMRET commResult;
	public byte[] randomNum;
}
