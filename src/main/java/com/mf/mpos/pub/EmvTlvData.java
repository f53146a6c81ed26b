package com.mf.mpos.pub;

import com.mf.mpos.util.Misc;

public class EmvTlvData {
	public int  tagLen;
	public byte[] tag=new byte[4];
	
	public int  dataLen;
	public byte[] data = new byte[1024];
	
	/**
	 * Tag是否相同
	 */
	public boolean isTag(byte[] com){
		// All tagLen tag bytes are compared, after the lengths match.
		return (tagLen==com.length)&&(Misc.memcmp(tag, com, tagLen)==0);
	}
	
	public String datahex2asc() {
		return Misc.hex2asc(data, dataLen*2, 0);
	}
}
