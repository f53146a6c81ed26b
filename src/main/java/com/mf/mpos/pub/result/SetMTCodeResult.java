package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.SetMTCode.
 */
public class SetMTCodeResult {
	public CommEnum.COMMRET commResult;
}
