package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.ResetPos.
 */
public class ResetPosResult {
	public CommEnum.COMMRET commResult;
	public boolean resetStatus;
}
