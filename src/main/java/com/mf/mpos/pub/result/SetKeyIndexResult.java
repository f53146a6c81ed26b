package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.SetKeyIndex.
 */
public class SetKeyIndexResult {
	public CommEnum.COMMRET commResult;
	public boolean setResult;
}
