package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.CommTest.
 */
public class CommTestResult {
	public CommEnum.COMMRET commResult;
	public byte[] testdata;
}
