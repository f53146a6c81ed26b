package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.PoweroffPos.
 */
public class PoweroffResult {
	public CommEnum.COMMRET commResult;
}
