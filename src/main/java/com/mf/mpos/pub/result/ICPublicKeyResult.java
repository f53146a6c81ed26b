package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.ICPublicKeyManage.
 */
public class ICPublicKeyResult {
	public CommEnum.COMMRET commResult;
	public byte[] publicKey;
	public int publicKeyLen;
}
