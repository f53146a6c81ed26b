/*
 * Collects request fields as byte arrays in call order. createPacket frames them as 0x4D 0x46, a
 * BCD length, 0x2F, the command, a rolling ID, the fields, ETX 0x02 and an LRC byte. ID is static,
 * so all instances share one sequence.
 */
package com.mf.mpos.message;

import com.mf.mpos.util.MFUtils;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 打包发送协议的工具类，LRC校验
 * 
 */
public class MessageSend {
	private final String TAG = "MessageSend";
	public int cmd;
	List<byte[]> srcArrays;
	public static int ID = 0x00;
	
	public MessageSend(int cmd) {
		srcArrays = new ArrayList<byte[]>();
		this.cmd = cmd;
	}

	/** 字符 String  */
	public void Add(String src) {
		Add(MFUtils.getBytes(src));
	}

	/** 整形 int  */
	public void Add(int src) {
		// Little-endian, unlike Add(short): 0x01020304 becomes 04 03 02 01.
		byte[] temp = new byte[4];
		temp[3] = (byte) (src >> 24);
		temp[2] = (byte) ((src >> 16) & 0xff);
		temp[1] = (byte) ((src >> 8) & 0xff);
		temp[0] = (byte) (src & 0xff);
		Add(temp);
	}

	/** 短整形 short * */
	public void Add(short src) {
		// Big-endian: 0x0102 becomes 01 02.
		byte[] temp = new byte[2];
		temp[0] = (byte) ((src >> 8) & 0xff);
		temp[1] = (byte) (src & 0xff);
		Add(temp);
	}

	/** 长度+字符 Str2LLxx  */
	public void AddLL(String src) {
		Add(Misc.Str2LLxx(src));

	}

	/** 长度+字节 byte2LLxx  */
	public void AddLL(byte[] src) {
		int len = 0;
		if (src != null)
			len = src.length;
		AddLL(src, len);
	}

	/** 长度+字节  byte2LLxx */
	public void AddLL(byte[] src, int len) {
		Add(Misc.byte2LLxx(src, len));
	}

	/** 字节 byte  */
	public void Add(byte src) {
		Add(new byte[] { src });
	}

	/** 字节 add list  */
	public void Add(byte[] src) {
		// Keeps the array itself, so changing it before createPacket changes the packet.
		srcArrays.add(src);
	}

	/** 字节前len位 add list  */
	public void Add(byte[] src, int len) {
		byte[] temp = new byte[len];
		Misc.memcpy(temp, src, len);
		srcArrays.add(temp);

	}

	/** 整型byte最大两位  */
	public void AddInt2(int src) {
		byte[] temp = new byte[2];
		Misc.Int2ToByte(src, temp, 0, 2);
		Add(temp);
	}

	public int createPacket(byte[] dst) {
		// 获取源数据字节
		byte[] srcBuff = MFUtils.streamCopy(srcArrays);
		// 源数据字节的长度
		int usSrcLen = srcBuff.length;
		int buf_index = 0;
		dst[buf_index++] = 77 ;//STX
		dst[buf_index++] = 0x46;
		// The length counts the fields plus the 0x2F, command and ID bytes, split in decimal: 120
		// bytes of fields give 124, sent as Hex2BCD(1) then Hex2BCD(24).
		dst[buf_index++] = MessageFactory.Hex2BCD((usSrcLen+4) / 100 & 0x000000FF);//len
		dst[buf_index++] = MessageFactory.Hex2BCD((usSrcLen+4) % 100 & 0x000000FF);
		dst[buf_index++] = 0x2F;
		dst[buf_index++] = (byte) ((cmd / 256) & 0x000000FF);
		dst[buf_index++] = (byte) ((cmd % 256) & 0x000000FF);
		// The ID is written before it advances; createPacket cycles it from 0x7F back to 0, so it
		// fits a positive byte.
		dst[buf_index++] = (byte)ID ;// 发送数据的ID
		if(ID  == 0x7F)
		{
			ID = 0x00;
		}
		else
		{
			ID++;
		}

		// 字节拷贝
		if (srcBuff != null) {
			for (int i = 0; i < usSrcLen; i++) {
				dst[buf_index++] = srcBuff[i];
			}
		}
		dst[buf_index++] = (byte)0x02;//ETX
		// The LRC covers everything from the length bytes through ETX; the frame totals field
		// length + 10 bytes, which dst must hold.
		byte lrcData[] = new byte[buf_index - 2];// lrc
		int lrcIndex = 0;
		for (int i = 2; i < buf_index; i++) {
			lrcData[lrcIndex++] = dst[i];
		}
		dst[buf_index++] = MessageFactory.checkLRC(lrcData, lrcIndex);//校验和

		return buf_index;

	}

}
