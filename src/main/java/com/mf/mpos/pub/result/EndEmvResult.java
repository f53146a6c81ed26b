package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.EndEmv.
 */
public class EndEmvResult {
	public CommEnum.COMMRET commResult;
}
