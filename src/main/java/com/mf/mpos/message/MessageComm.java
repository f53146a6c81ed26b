/*
 * Sends request packets over one selected transport, audio by default or Bluetooth, and waits for
 * the framed reply. blue_comm_prc has MessageSend build the packet, and sendandrecv drains stale
 * input, sends and calls ReceiveData. The received bytes then go into a MessageRecv. Failures
 * travel as negative TRANSERROR codes in place of a length. The transport, isInit and iscancel are
 * static, and setting iscancel ends the waiting loops early.
 */
package com.mf.mpos.message;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.message.comm.CommAudio;
import com.mf.mpos.message.comm.CommBluetooth;
import com.mf.mpos.message.comm.IComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.util.Logger;
import com.mf.mpos.util.Misc;

import java.io.IOException;

public class MessageComm {
	static String TAG = "MessageComm";
	static IComm commbluetooth = new CommBluetooth();
	static IComm commAudio = new CommAudio();
	static IComm comm = commAudio;
	static boolean isInit = false;

	public  static MessageRecv blue_comm_prc(MessageSend xtsend) {
		return blue_comm_prc(xtsend, 5000);
	}

	public  static MessageRecv blue_comm_prc(MessageSend xtsend,
			int timeoutinterval) {
		// A closed link gives a MessageRecv with no data and SENDERROR, which getCommRet maps to
		// CONNDISCONNECT.
		if (!isConnected())
			return new MessageRecv(null, TRANSERROR.SENDERROR.toInt());

		// Both 2048-byte buffers cap packet size; ReceiveData drops a reply that declares more.
		byte[] buff = new byte[2048];
		byte[] buffRecv = new byte[2048];

		byte[] p = buff;
		int sendLen = xtsend.createPacket(p);
		int retLen = sendandrecv(buff, sendLen, buffRecv, timeoutinterval);
		MessageRecv recv = new MessageRecv(buffRecv, retLen);
		if (recv.getCommRet() == COMMRET.CANCEL)
			Controler.ResetPos();
		
		return recv;
	}

	enum TRANSERROR {
		CONNECTERROR(-1),
		SENDERROR(-2), 
        RECVTIMEOUTERROR(-3),
		USERCANCELERROR(-4),
		OTHERERROR(-7);

		private int merr = -7;

		private TRANSERROR(int err) {
			merr = err;
		}

		public final int toInt() {
			return merr;
		}

	}

	public static void init(android.content.Context c,CONNECTMODE mode) {
		// A mode change destroys the current transport before switching; otherwise the current one
		// is initialised only once.
		if(getmode() != mode)
		{
			destory();
			if(mode == CommEnum.CONNECTMODE.BLUETOOTH)
			{
				comm  = commbluetooth;
			}
			else
			{
				comm = commAudio;
			}
			comm.init(c);
			isInit = true;
		}
		else if(!isInit)
		{
			comm.init(c);
			isInit = true;
		}
	}

	public static CommEnum.CONNECTMODE getmode() {
		// Mode comes from the class name: a name ending in CommAudio means audio, and any other
		// means Bluetooth.
		return comm.getClass().getName().endsWith("CommAudio") ? CommEnum.CONNECTMODE.AUDIO
				: CommEnum.CONNECTMODE.BLUETOOTH;
	}

	public static void destory() {
		comm.destory();
	}

	public static boolean isConnected() {
		return comm.isConnected();
	}

	public static boolean connect(String addressName) {
		return comm.connect(addressName);
	}

	public static void disconnect() {
		comm.disconnect();
	}

	static boolean recv(byte[] buff, int offset, int len, int timeout)
			throws InterruptedException {
		boolean ret = false;
		int totLen = 0;
		long t1 = System.currentTimeMillis();
		while (true) {
			// Polls every 10 ms; returns true only if exactly len bytes arrive before the timeout
			// or a cancel.
			if (System.currentTimeMillis() - t1 < timeout&&!iscancel) {
				if (comm.available() > 0) {
					totLen += comm.recv(buff, offset + totLen, len - totLen);
					// 获取到预期数据长度，跳出循环
					if (totLen == len) {
						ret = true;
						break;
					}
				} else {
					Thread.sleep(10);
				}
			} else {
				break;
			}
		}
		return ret;
	}

	/**
	 * 接收一包数据
	 * 
	 * @param timeout
	 *            超时时间
	 * @param buff
	 *            接收的数据包
	 * @return 数据包长度，或错误码
	 * @throws IOException
	 */
	public static int ReceiveData(int timeout, byte[] buff) throws IOException {
		int packageLength = 0;// 数据包总长度
		int readLen = 0;// 读取的长度
		long t1 = System.currentTimeMillis();
		int temp = 0;
		while (true) {
			if (System.currentTimeMillis() - t1 < timeout&&!iscancel) {
				try {
					if (comm.available() <= 0) {
						Thread.sleep(100);
						continue;
					}
					// 包头 0x4D 0x46
					if (readLen == 0 && 1 == comm.recv(buff, 0, 1)) {
						temp = buff[0] & 0x00FF;
						if (temp == 0x4D  ) {
							if (1 == comm.recv(buff, 1, 1)) {
								temp = buff[1] & 0x00FF;
								if (  temp == 0x46) {
									packageLength = 0;
									readLen = 2;
								}

							}
						}
					}

					if (readLen >= 2 && readLen < 4) {
						temp = comm.recv(buff, readLen, 4 - readLen);
						readLen += temp;
						if (readLen == 4) {
							// 获取到第一个数据之后，计算接收内容全长
							String len1 = String.format("%02X", buff[2] & 0xFF);
							String len2 = String.format("%02X", buff[3] & 0xFF);
							// The length bytes are BCD, read by printing them in hex and parsing
							// as decimal: 0x01 0x23 gives 123. Adding two header, two length, ETX
							// and LRC bytes makes 129 in all, as MessageSend.createPacket writes
							// it.
							packageLength = Integer.parseInt(len1) * 100
									+ Integer.parseInt(len2) + 2 + 2 + 1 + 1;
							if (packageLength > buff.length) {
								Log.w(TAG, "ReceiveData length error");
								packageLength = 0;
								readLen = 0;
							}
						}
					}

					if (readLen >= 4) {
						temp = comm.recv(buff, readLen, packageLength - readLen);
						readLen += temp;
						// 获取预期长度后退出
						if (readLen == packageLength) {
							boolean lrcValid = true;// 数据是否合法
							// 检查应答ID
							if (MessageSend.ID != buff[7]) {
								lrcValid = false;
							}

							if (lrcValid) {
								break;
							} else {

                              Misc.traceHex(TAG, "recv data:", buff, readLen);  
								Log.w(TAG, "ReceiveData id error");

								readLen = 0;
							}

						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "socket read fail." + e.getMessage());
					// Interruption restores the thread's flag and returns OTHERERROR; other
					// failures retry after 300 ms until the deadline.
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
						packageLength = TRANSERROR.OTHERERROR.toInt();
						break;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						Thread.currentThread().interrupt();
						packageLength = TRANSERROR.OTHERERROR.toInt();
						break;
					}
				}

			} else {
				// 读取超时
				packageLength = 0;
				if (iscancel) {
					packageLength = TRANSERROR.USERCANCELERROR.toInt();
				} else {
					packageLength = TRANSERROR.RECVTIMEOUTERROR.toInt();
				}
				break;
			}

		}// end while
		return packageLength;
	}
	public static boolean iscancel = false;
	public static void setcancel(boolean cancel) {
		iscancel = cancel;
	}
	public static COMMRET convertBluetoothCommErr(int err) {
		if (err == TRANSERROR.CONNECTERROR.toInt())
			return COMMRET.CONNFAIL;

		if (err == TRANSERROR.SENDERROR.toInt())
			return COMMRET.CONNDISCONNECT;

		if (err == TRANSERROR.RECVTIMEOUTERROR.toInt())
			return COMMRET.TIMEOUT;

		if (err == TRANSERROR.USERCANCELERROR.toInt())
			return COMMRET.CANCEL;

		return COMMRET.OTHERERR;
	}

	public static int sendandrecv(byte[] buff, int sendLen, byte[] buffRecv,
			int timeout) {
		// Clears an earlier cancel, then discards bytes already waiting so they are not taken as
		// the reply.
		iscancel = false;
		try {
			while(comm.available() > 0)
			{
				byte[] temp = new byte[1024];
				comm.recv(temp, 0, temp.length);
			}
			comm.send(buff, 0, sendLen);
			Misc.traceHex(TAG, "send data:", buff, sendLen);
			final int iRecvLen = ReceiveData(timeout, buffRecv);

			if (iRecvLen > 0) {
				Misc.traceHex(TAG, "recv data:", buffRecv, iRecvLen);
			}
			return iRecvLen;
		} catch (Exception e) {
			e.printStackTrace();
			// Failures not handled inside ReceiveData, such as a failed send, become SENDERROR.
			return TRANSERROR.SENDERROR.toInt();
		}
	}

}
