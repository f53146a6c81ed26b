package com.mf.mpos.audio;

import com.mf.mpos.util.Misc;

public class MfAudioMisc {
	public static void traceHex(String tag, String msg, byte[] buf, int len) {
		Misc.traceHex(tag, msg, buf, len);
	}
}
