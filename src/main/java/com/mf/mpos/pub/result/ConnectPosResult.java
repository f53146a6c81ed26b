package com.mf.mpos.pub.result;

/**
 * 刷卡器连接结果
 */
public class ConnectPosResult {
	/**
	 * 是否已连接
	 */
	public boolean bConnected;
	/**
	 * 音频传输速率
	 */
	public int audioBpsBase;
}
