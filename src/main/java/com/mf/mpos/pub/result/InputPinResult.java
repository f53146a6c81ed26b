package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.InputPin.
 */
public class InputPinResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.POSKEYTYPE keyType;
	public byte pwdLen;
	public byte[] pinBlock;
}
