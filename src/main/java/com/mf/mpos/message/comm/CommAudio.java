/*
 * Moves bytes over the audio jack through the static MfAudioRecord and MfAudioTrack classes, so
 * every instance shares one receive queue and one playback state. connect sets up the decoder,
 * starts recording and powers playback; send plays the bytes, and available and recv read from
 * MfAudioRecord.queueData without blocking.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.os.Build;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;

import java.util.HashMap;
import java.util.Map;

public class CommAudio implements IComm {
	private String serror;
	String TAG="CommAudio";
	
	/**
	 * Fills the flags passed to MfAudioRecord.setDecodeFlag: {1, 0} by default and {1, 1} for one
	 * Build.MODEL value; the caller's third slot stays 0.
	 */
	private void getDecodeFlag(int[] buffer) {
		String model=Build.MODEL;
		buffer[0]=1;
		buffer[1]=0;
		
		if ("HUAWEI G750-T01".equals(model)) {
			buffer[0] = 1;
			buffer[1] = 1;
		}
	}
	//audiosave=1 setBpsBase=1
	public static Map<String, String> connectparse(String args){
		// Tokens that do not split into exactly two parts on '=' are dropped, so "audiosave=1 x
		// setBpsBase=1" yields {audiosave=1, setBpsBase=1}; a repeated key keeps its last value.
		Map<String, String> ret=new HashMap<>();
		
		if(args!=null&&args.length()>0){
			String[] arrs = args.split(" ");
	        for (String s : arrs) {
	            String[] arrs1 = s.split("=");
	            if(arrs1.length==2)
	            	ret.put(arrs1[0], arrs1[1].trim());
	        }
		}
		return ret;        
    }
	@Override
	public boolean connect(String str) {
		int accuracy=1;
		boolean audiosave=false;
		Map<String, String> params=connectparse(str);
		if(params.containsKey("audiosave"))
			audiosave=params.get("audiosave").equals("1")?true:false;
		if(params.containsKey("setBpsBase")) {
			// Non-numeric text throws NumberFormatException; numbers outside 0..1 fall back to 1.
			accuracy=Integer.parseInt(params.get("setBpsBase"));
			if(accuracy<0||accuracy>1)
				accuracy=1;
		}
		
		int[] buffer = new int[3];
		getDecodeFlag(buffer);
		MfAudioRecord.setDecodeFlag(buffer);
		MfAudioRecord.setBpsBase(accuracy);
		MfAudioRecord.startRecord(audiosave,false);
		MfAudioTrack.powerOnPlay();

		return MfAudioTrack.isconnect();
	}

	@Override
	public void disconnect() {
		MfAudioRecord.stopRecord();
	}

	@Override
	public int send(byte[] data, int offset, int len) {
		
		byte[] buffer = new byte[len];
		for (int i = 0; i < len; i++) {
			buffer[i] = data[offset + i];
		}
		MfAudioTrack.startPlay(buffer);
		
		return len;
	}

	@Override
	public int available() {
		return MfAudioRecord.queueData.size();
	}

	@Override
	public int recv(byte[] packet, int offset, int len) {
		int cur_offset;
		
		// Stops at len bytes or when the queue empties, so it returns 0 rather than waiting when
		// nothing has arrived.
		for (cur_offset = 0; cur_offset < len && !MfAudioRecord.queueData.isEmpty(); cur_offset++) {
			packet[offset+cur_offset] = MfAudioRecord.queueData.poll().byteValue();
		}
		
		return cur_offset;
	}

	@Override
	public void init(Context context) {
		MfAudioTrack.Init(context);
	}

	@Override
	public void destory() {
		MfAudioTrack.destory();
	}

	@Override
	public boolean isConnected() {
		return MfAudioTrack.isconnect();
	}

}
