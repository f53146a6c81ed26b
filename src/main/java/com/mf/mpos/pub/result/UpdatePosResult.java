package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/**
 * Result of Controler.UpdatePos.
 */
public class UpdatePosResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.UPDATESTATUS resstatus;
	public CommEnum.UPDATERESCODE rescode;
	public byte[] info;
	public boolean bUpdateSucc;

	public String getErrorMsg() {
		if (commResult != CommEnum.COMMRET.NOERROR)
			return commResult == null ? "" : commResult.toDisplayName();
		return rescode == null ? "" : rescode.toDisplayName();
	}
}
