package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.StartEmv.
 */
public class StartEmvResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.STARTEMVRESULT execResult;
	public boolean onlinePinInput;
}
