package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.OpenCardReader.
 */
public class OpenCardReaderResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.SWIPECARDTYPE cardType;
}
