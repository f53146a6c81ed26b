package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.SetDatetime.
 */
public class SetDateTimeResult {
	public CommEnum.COMMRET commResult;
}
