package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.ReadMagcard.
 */
public class ReadMagcardResult {
	public CommEnum.COMMRET commResult;
	public boolean readResult;
	public CommEnum.PANMASK panMask;
	public String sPan;
	public String sExpData;
	public byte[] serviceCode;
	public String sTrack2;
	public String sTrack3;
	public byte[] randomdata;
}
