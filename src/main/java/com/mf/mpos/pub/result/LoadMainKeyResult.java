package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.LoadMainKey.
 */
public class LoadMainKeyResult {
	public CommEnum.COMMRET commResult;
	public boolean loadResult;
}
