package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.GetMTCode.
 */
public class GetMTCodeResult {
	public CommEnum.COMMRET commResult;
	public String mcode;
	public String tcode;
}
