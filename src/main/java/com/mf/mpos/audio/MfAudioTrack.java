/*
 * Encodes bytes as a 44.1 kHz mono 16-bit PCM square wave and plays it through one static
 * AudioTrack. Init must run first: it builds the ten-sample bit shapes, the track and the
 * headset-plug receiver that powerOnPlay checks. startPlay frames the payload with packaging.
 * writeFrame then encodes it through writeByteData, writeBit and write0/write1 into devBuff and
 * plays it in one write. currentLineState carries the output level from bit to bit, so bits must
 * be appended in order.
 */
package com.mf.mpos.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class MfAudioTrack {
	private static final String LOG_TAG = "mf.audio.track";

	// mAudioSampleFrequency
	private static int mAudioSampleFrequency;
	// buffsize
	private static int minBufSize;

	static Context mActivity = null;

	private static AudioTrack mAudioTrack;
	static HeadsetPlugReceiver headsetPlugReceiver = null;

	/**
	 * 1 means the last level written was WavMax, 0 means WavMin; every bit shape starts by
	 * flipping it.
	 */
	private static int currentLineState;
	/** High pulse, write 0 */
	private static short[] hStateWrite0;
	/** Low pulse, write 0 */
	private static short[] lStateWrite0;
	/** High pulse, write 1 */
	private static short[] hStateWrite1;
	/** Low pulse, write 1 */
	private static short[] lStateWrite1;
	public static final int WavMax = 32767;
	public static final int WavMin = -32768;

	/**
	 * At ten samples per bit, writeFrame fits at most 1483 framed bytes after its 150 idle bits,
	 * (135000 / 10 - 150) / 9; more throws ArrayIndexOutOfBoundsException.
	 */
	private static short[] devBuff;
	private static int devBuffIndex = 0;

	/** STX值 */
	public static final int STX_VAL = 0x55;
	public static final int STX_SEND_VAL = 0xAA;
	/** ETX值 */
	public static final int ETX_VAL = 0xFF;
	/** 起始位 */
	public static final int STARTBIT = 0x00;
	public static boolean isplaypoweron = false;

	public static void Init(Context mActivity) {

		currentLineState = 1;
		devBuff = new short[135000];

		// mAudioSampleFrequency
		mAudioSampleFrequency = 44100;

		hStateWrite1 = new short[10];
		lStateWrite1 = new short[10];
		hStateWrite0 = new short[10];
		lStateWrite0 = new short[10];

		// At 44100 Hz, ten samples give 4410 bits per second. A 1 flips the level at its start and
		// again after five samples; a 0 flips at its start and then holds.
		for (int i = 0; i < 10; i++) {
			if (i < 5) {
				hStateWrite1[i] = WavMin;
				hStateWrite0[i] = WavMin;
				lStateWrite1[i] = WavMax;
				lStateWrite0[i] = WavMax;
			} else {
				hStateWrite1[i] = WavMax;
				hStateWrite0[i] = WavMin;
				lStateWrite1[i] = WavMin;
				lStateWrite0[i] = WavMax;
			}
		}

		minBufSize = AudioTrack.getMinBufferSize(mAudioSampleFrequency,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if (mAudioTrack != null) {
			mAudioTrack.release();
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				mAudioSampleFrequency, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufSize,
				AudioTrack.MODE_STREAM);
		// mActivity still holds the previous context here, so a repeat Init unregisters the old
		// receiver before registering a new one.
		destory();
		MfAudioTrack.mActivity = mActivity;
		if (mActivity != null) {
			AudioManager mAudioManager = (AudioManager) mActivity
					.getApplicationContext().getSystemService(
							Service.AUDIO_SERVICE);

			headsetPlugReceiver = new HeadsetPlugReceiver(mAudioManager);
			IntentFilter headsetPlugFilter = new IntentFilter();
			headsetPlugFilter.addAction(Intent.ACTION_HEADSET_PLUG);

			mActivity.registerReceiver(headsetPlugReceiver, headsetPlugFilter);
		}

	}

	public static boolean isconnect() {
		return isplaypoweron;
	}

	public static void destory() {
		if (mActivity != null) {
			try {
				mActivity.unregisterReceiver(headsetPlugReceiver);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void testvol() {
		mAudioTrack.setStereoVolume(1.0f, 1.0f);
	}

	/**
	 * 向缓冲中写入空闲传号信号
	 * 
	 * @param intervalPeriod
	 *            传号周期
	 */
	private static void setIdleState(int intervalPeriod) {
		for (int i = 0; i < intervalPeriod; i++) {
			writeBit(1); // 空闲状态，输出逻辑 高
		}
	}

	/**
	 * 写入缓冲区
	 * 
	 * @param inDat
	 *            源buff
	 * @param offset
	 *            未使用
	 * @param length
	 *            需要转换的长度
	 */
	private static int writeBuff(short[] inDat, int offset, int length) {
		for (int i = 0; i < length; i++)
			devBuff[devBuffIndex++] = inDat[i];
		return length;
	}

	/**
	 * Callers call play first; resetting the index lets the next transmission start at the front
	 * of devBuff.
	 */
	private static void writeDev() {
		mAudioTrack.write(devBuff, 0, devBuffIndex);
		devBuffIndex = 0;
	}

	/**
	 * Two flips leave the line where it started, so currentLineState is kept; write0 flips once
	 * and toggles it.
	 */
	private static void write1() {
		if (currentLineState == 0) { // Low, write a low pulse
			writeBuff(lStateWrite1, 0, lStateWrite1.length);
			currentLineState = 0; // low
		} else {// High, write a high pulse
			writeBuff(hStateWrite1, 0, hStateWrite1.length);
			currentLineState = 1;
		}
	}

	private static void write0() {
		if (currentLineState == 0) {// Low, write a high pulse
			writeBuff(lStateWrite0, 0, lStateWrite0.length);
			currentLineState = 1;
		} else {// High, write a low pulse
			writeBuff(hStateWrite0, 0, hStateWrite0.length);
			currentLineState = 0;
		}
	}

	/**
	 * 写入bit
	 */
	private static void writeBit(int bit) {
		if (bit == 1) {
			write1();
		} else if (bit == 0) {
			write0();
		}
	}

	/**
	 * 写入一个数据字节
	 * 
	 * @param data
	 *            要写入的字节
	 * @param hasParity
	 *            是否有奇偶校验
	 */
	private static int writeByteData(byte data, boolean hasParity) {
		// Bits go out least significant first, and the parity bit makes the count of ones even.
		// Example: 0x83 sends 1,1,0,0,0,0,0,1, which has three ones, so parity 1 follows.
		int b7b0Cnt = 0;
		String byteStr = "";
		for (int i = 0; i < 8; i++) {
			int bitVal = (data >> i) & 0x01;
			writeBit(bitVal);
			b7b0Cnt += bitVal;
			byteStr = String.valueOf(bitVal) + byteStr;
		}
		// Parity
		if (hasParity) {
			if (b7b0Cnt % 2 == 0) { // Even,Write 0
				writeBit(0);
				byteStr = ("0" + byteStr);
			} else {// Is Odd ,Write 1
				writeBit(1);
				byteStr = ("1" + byteStr);
			}
		}
		return b7b0Cnt;
	}

	// / 发送数据帧
	private static void writeFrame(byte[] sendData) {
		// Drops leftover samples, then builds 50 idle 1 bits, nine bits per byte and 100 idle 1
		// bits, all before play is called.
		devBuffIndex = 0;

		setIdleState(50); // Delay some times

		for (int i = 0; i < sendData.length; i++) {
			if (i < sendData.length) {
				// write byte data
				if (i > 0 && i < sendData.length - 1) {
					writeByteData(sendData[i], true);
				} else {
					writeByteData(sendData[i], true);
				}
			}
		}

		// write some idle state for ending write operation
		setIdleState(100);

		mAudioTrack.play();// 播放音频
		writeDev();// write data;

		mAudioTrack.stop();
		MfAudioMisc.traceHex(LOG_TAG, "send data:", sendData, sendData.length);
	}

	public static void testAudio() {
		mAudioTrack.play();// 播放音频
		for (int i = 0; i <= 0; i++) {
			writeByteData((byte) 0x83, false);
		}

		writeDev();// write data;
		mAudioTrack.stop();
	}

	private static void stopPlay() {

	}

	/**
	 * 入口
	 */
	public static boolean powerOnPlay() {

		// With no receiver, or no headset flagged as connected, nothing plays and isconnect
		// reports false.
		if (headsetPlugReceiver == null
				|| headsetPlugReceiver.isHeadSetConnect == false) {
			isplaypoweron = false;
			return false;
		}
		mAudioTrack.play();
		// 1000 pairs of 0 and 1 make 2000 bits, which is 20000 samples or about 0.45 s.
		for (int i = 0; i < 1000; i++) {
			writeBit(0);
			writeBit(1);
		}

		writeDev();// write data;
		mAudioTrack.stop();
		isplaypoweron = true;
		return true;

	}

	/**
	 * 入口
	 * 
	 * @param sendData
	 *            数据包
	 */
	public static void startPlay(byte[] sendData) {
		byte[] data = packaging(sendData);
		writeFrame(data);
	}

	/**
	 * 进行数据包装
	 * 
	 * @param buff
	 *            :输入数据
	 * @return 打包后数据
	 * AAH//STX
	 * LLH//波特率基数与长度高字节
	 * LLL//长度低字节
	 * DATA//长度由LL计算
	 * XXH//Checksum（BCC） 
	 * FFH//ETX
	 */
	private static byte[] packaging(byte[] buff) {
		// The frame has contentLen + 5 bytes: 0xAA; the bps base from MfAudioRecord shifted left
		// six plus the length's high byte; the length's low byte; the content; the XOR checksum;
		// and 0xFF.
		int contentLen = buff.length;
		int BaseBps = MfAudioRecord.getBpsBase();
		byte[] data = new byte[contentLen + 5];
		data[0] = (byte)0xAA; 
		data[1] = (byte) ((BaseBps<<6)+(contentLen>>8)); // length
		data[2] = (byte) contentLen ; // length
		// message content
		System.arraycopy(buff, 0, data, 3, contentLen);

		byte checkSum = 0;
		// XOR runs over indices 1 to contentLen + 2, covering the length bytes and the content.
		// Example: content 01 02 with bps base 1 gives 40 02 01 02, so the checksum is 0x41.
		for (int i = 1; i < data.length - 2; i++) {
			checkSum = (byte) (checkSum ^ data[i]);
		}

		data[contentLen+3] = checkSum; //checksum
		data[contentLen+4] = (byte) 0xFF;//ETX
		return data;
	}
	
}
