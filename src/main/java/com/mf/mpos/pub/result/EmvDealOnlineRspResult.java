package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.EmvDealOnlineRsp.
 */
public class EmvDealOnlineRspResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.EMVDEALONLINERSP authResult;
}
