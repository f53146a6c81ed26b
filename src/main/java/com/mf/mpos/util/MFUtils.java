package com.mf.mpos.util;

import java.util.List;

public class MFUtils {
	/** The platform charset, as MessageRecv reads strings back; null gives no bytes. */
	public static byte[] getBytes(String s) {
		return s == null ? new byte[0] : s.getBytes();
	}

	public static byte[] streamCopy(List<byte[]> arrays) {
		int len = 0;
		for (byte[] a : arrays)
			len += a.length;
		byte[] out = new byte[len];
		int pos = 0;
		for (byte[] a : arrays) {
			System.arraycopy(a, 0, out, pos, a.length);
			pos += a.length;
		}
		return out;
	}

	/** The first n bytes as upper-case hex, a space after each. */
	public static String printHex(byte[] data, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n && i < data.length; i++)
			sb.append(String.format("%02X ", data[i]));
		return sb.toString();
	}
}
