package com.mf.mpos.message;

public class MessageFactory {
	/** 0..99 as one BCD byte: 42 becomes 0x42. */
	public static byte Hex2BCD(int value) {
		return (byte) (((value / 10) << 4) | (value % 10));
	}

	/** XOR of the first len bytes. */
	public static byte checkLRC(byte[] data, int len) {
		byte lrc = 0;
		for (int i = 0; i < len; i++)
			lrc ^= data[i];
		return lrc;
	}
}
