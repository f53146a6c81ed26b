package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.GetDatetime.
 */
public class GetDateTimeResult {
	public CommEnum.COMMRET commResult;
	public String datetime;
}
