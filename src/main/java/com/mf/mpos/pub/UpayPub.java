package com.mf.mpos.pub;

import com.mf.mpos.pub.CommEnum.POSSTATUS;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;

/** Conversions between the MF protocol's bytes and CommEnum. */
public class UpayPub {
	/** The EMV transaction type (tag 9C): 0x31 balance, 0x03 pre-auth, 0x20 refund, else 0x00 goods. */
	public static byte get_emv_trans_type(TRANSTYPE type) {
		switch (type) {
		case FUNC_BALANCE:
		case FUNC_EC_BALANCE:
			return 0x31;
		case FUNC_PREAUTH:
			return 0x03;
		case FUNC_REFUND:
		case FUNC_EMV_REFUND:
			return 0x20;
		default:
			return 0x00;
		}
	}

	/** The reply byte is the result's ordinal; an unknown byte is FAIL. */
	public static STARTEMVRESULT convertStartEmvResult(byte b) {
		return b >= 0 && b < STARTEMVRESULT.values().length ? STARTEMVRESULT.values()[b] : STARTEMVRESULT.FAIL;
	}

	/** The reply byte is the status's code; an unknown byte is DEFAULT. */
	public static POSSTATUS convertPosStatus(byte b) {
		for (POSSTATUS status : POSSTATUS.values())
			if (status.toByte() == b)
				return status;
		return POSSTATUS.DEFAULT;
	}
}
