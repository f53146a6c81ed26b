package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.LoadKek.
 */
public class LoadKekResult {
	public CommEnum.COMMRET commResult;
	public boolean loadResult;
}
