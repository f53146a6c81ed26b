package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.LoadWorkKey.
 */
public class LoadWorkKeyResult {
	public CommEnum.COMMRET commResult;
	public boolean loadResult;
}
