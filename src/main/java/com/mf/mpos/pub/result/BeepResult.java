package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.Beep.
 */
public class BeepResult {
	public CommEnum.COMMRET commResult;
}
