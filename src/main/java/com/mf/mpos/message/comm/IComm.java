/*
 * Transport contract shared by the audio and Bluetooth links: connect, byte send and receive,
 * lifecycle, and connection status.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

public interface IComm {
	boolean connect(String str);

	void disconnect();

	int send(byte[] packet, int offset, int len);

	int available();

	int recv(byte[] packet, int offset, int len);

	void init(Context context);

	void destory();

	boolean isConnected();
}
