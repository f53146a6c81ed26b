/*
 * Reads reply fields in order: each read takes bytes at index and advances it, with no bounds
 * check.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.util.Misc;

/**
 * 
 * 蓝牙解包工具类
 * 
 */
public class MessageRecv {
	byte[] src;// 源数据
	/**
	 * Starting at 10 skips the header, the length bytes, byte 4, the command, the ID at 7 and the
	 * two status digits at 8 and 9.
	 */
	int index = 10;// cur index
	int len;

	public MessageRecv(byte[] src, int len) {
		this.src = src;
		this.len = len;
	}

	public COMMRET getCommRet()
	{
		if(len < 0)
		{
			return MessageComm.convertBluetoothCommErr(len);
		}
		
		COMMRET ret = null;
		try
		{
			// Two ASCII digits index COMMRET, so "03" gives its fourth constant; non-digits or an
			// index past the end give OTHERERR.
			int errcode = Integer.parseInt(new String(src, 8, 2));
			ret = COMMRET.values()[errcode];
		}
		catch(Exception ex)
		{
			ret = COMMRET.OTHERERR;
		}
		return ret;
	}
	String bytetoString(byte[] input, int s, int len) {								
		return new String(input, s, len);
	}

	/**
	 * 读取src byte[]
	 */
	public byte[] readBytes(int len) {
		byte[] ret = new byte[len];
		Misc.memcpy(ret, 0, src, index, len);
		index += len;
		return ret;
	}

	/**
	 * 读取src String
	 */
	public String readString(int len) {
		String ret = bytetoString(src, index, len);
		index += len;
		return ret;
	}

	/**
	 * 读取src byte
	 */
	public byte readByte() {
		byte ret = src[index];
		index += 1;
		return ret;
	}

	public byte[] readLLByte() {
		byte[] ret = Misc.LLxx2Byte(src, index);
		// 移动指针
		index += 2;
		// Skips the two-byte length prefix and then the bytes returned.
		index += ret.length;
		return ret;
	}
	public short readshort() {
		// Hex digits are read as decimal, so 0x12 0x34 gives 1234; a digit above 9 leaves -1, and
		// index still moves by two.
		String tempstr = String.format("%02x%02x",src[index],src[index+1]);
		short tempret = -1;
		try{
			tempret = (short)Integer.parseInt(tempstr);
		}
		catch(NumberFormatException ex)
		{
			
		}
		index += 2;
		return tempret;
	}
	public String readLLString(boolean byte2string) {
		byte[] ret = readLLByte();
		if (byte2string) {
			byte[] out = new byte[ret.length * 2];
			Misc.hex2asc(ret, 0, out.length, 0, out, 0);
			return bytetoString(out, 0, out.length);
		} else
			return bytetoString(ret, 0, ret.length);
	}
	
	public String readhex2asc(int len) {
		return Misc.hex2asc(readBytes(len),2 * len,0);
	}
}
