package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The receiving side of the audio link: records the microphone line at 44100 Hz and decodes what the
 * reader sends into queueData, the bytes of whole MF packets.
 *
 * The line code is MfAudioTrack's: every bit cell starts with a level change and a 1 changes level
 * again in its middle. A byte is a start bit (STARTBIT, 0), 8 data bits LSB first and an even parity
 * bit, with idle 1s before and between bytes. A frame is STX_VAL, two length bytes (the top two bits
 * of the first carry the bps base), the data, the XOR of the length and data bytes, and ETX_VAL. Only
 * the data of a whole frame that passes its checks reaches queueData. The cell width is learnt from
 * the idle 1s that lead a frame, so the decoder follows the rate the reader uses.
 */
public class MfAudioRecord {
	private static final String LOG_TAG = "mf.audio.record";
	private static final int SAMPLE_RATE = 44100;
	/** Samples without a level change after which the line counts as silent. */
	private static final int MAX_RUN = 400;

	public static final ConcurrentLinkedQueue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();

	/** [0] removes the line's DC offset, [1] halves the level threshold for a weak input. */
	private static int[] decodeFlag = { 1, 0, 0 };
	private static int bpsBase = 1;
	private static volatile boolean recording = false;
	private static Thread recordThread;
	private static boolean trace;

	// line state
	private static float dc, peak, halfCell;
	private static int level, run, edges;
	private static boolean halfPending;
	// byte and frame state
	private static int bitCount, bits, frameLen;
	private static final byte[] frame = new byte[4096];

	public static void setDecodeFlag(int[] flag) {
		decodeFlag = flag.clone();
	}

	public static void setBpsBase(int base) {
		bpsBase = base;
	}

	public static int getBpsBase() {
		return bpsBase;
	}

	/**
	 * Starts recording and decoding on a thread of its own; audiosave also writes the raw 16-bit
	 * samples to mfaudio.pcm in the cache folder, trace logs every decoded frame.
	 */
	public static void startRecord(boolean audiosave, boolean traceFrames) {
		stopRecord();
		queueData.clear();
		reset();
		trace = traceFrames;
		int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		final int size = Math.max(minSize, 4096);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
		final File saveFile = audiosave && MfAudioTrack.mActivity != null
				? new File(MfAudioTrack.mActivity.getCacheDir(), "mfaudio.pcm") : null;
		recording = true;
		recordThread = new Thread("mf.audio.record") {
			@Override
			public void run() {
				short[] buf = new short[size];
				OutputStream save = null;
				try {
					if (saveFile != null)
						save = new FileOutputStream(saveFile);
					record.startRecording();
					while (recording) {
						int n = record.read(buf, 0, buf.length);
						if (n < 0)
							break;
						for (int i = 0; i < n; i++) {
							if (save != null) {
								save.write(buf[i]);
								save.write(buf[i] >> 8);
							}
							decode(buf[i]);
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "record fail. " + e.getMessage());
				} finally {
					if (record.getState() == AudioRecord.STATE_INITIALIZED)
						record.stop();
					record.release();
					try {
						if (save != null)
							save.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		recordThread.start();
	}

	public static void stopRecord() {
		recording = false;
		if (recordThread != null) {
			try {
				recordThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recordThread = null;
		}
	}

	private static void reset() {
		dc = peak = halfCell = 0;
		level = run = edges = 0;
		halfPending = false;
		bitCount = -1;
		frameLen = 0;
	}

	/** One sample: a hysteresis level decision, then the length of each run between level changes. */
	private static void decode(short sample) {
		float s = sample;
		if (decodeFlag[0] != 0) {
			dc += (s - dc) / 256;
			s -= dc;
		}
		peak = Math.max(Math.abs(s), peak * 0.999f);
		float threshold = Math.max(peak / (decodeFlag[1] != 0 ? 8 : 4), 300);
		int newLevel = s > threshold ? 1 : s < -threshold ? -1 : level;
		run++;
		if (newLevel != level) {
			if (level != 0)
				interval(run);
			level = newLevel;
			run = 0;
		} else if (run > MAX_RUN && level != 0) {
			reset();
		}
	}

	/**
	 * A run about half a cell long is half of a 1; a whole cell is a 0. The first runs after
	 * silence, all halves of idle 1s, only set the cell width; the very first may be cut short.
	 */
	private static void interval(int len) {
		if (edges < 8) {
			if (edges++ > 0)
				halfCell = edges == 2 ? len : halfCell + (len - halfCell) / 4;
			return;
		}
		if (len < halfCell * 1.5f) {
			halfCell += (len - halfCell) / 4;
			if (halfPending) {
				halfPending = false;
				bit(1);
			} else {
				halfPending = true;
			}
		} else {
			halfCell += (len / 2f - halfCell) / 4;
			halfPending = false;
			bit(0);
		}
	}

	private static void bit(int b) {
		if (bitCount < 0) {
			if (b == MfAudioTrack.STARTBIT) {
				bitCount = 0;
				bits = 0;
			}
			return;
		}
		bits |= b << bitCount++;
		if (bitCount == 9) {
			bitCount = -1;
			if (Integer.bitCount(bits) % 2 != 0)
				frameLen = 0; // parity error: the frame is lost
			else
				frameByte((byte) bits);
		}
	}

	private static void frameByte(byte b) {
		if (frameLen == 0 && (b & 0xFF) != MfAudioTrack.STX_VAL)
			return;
		frame[frameLen++] = b;
		if (frameLen < 3)
			return;
		int dataLen = ((frame[1] & 0x3F) << 8) | (frame[2] & 0xFF);
		if (dataLen + 5 > frame.length) {
			frameLen = 0;
		} else if (frameLen == dataLen + 5) {
			byte xor = 0;
			for (int i = 1; i < dataLen + 3; i++)
				xor ^= frame[i];
			if (xor == frame[dataLen + 3] && (frame[dataLen + 4] & 0xFF) == MfAudioTrack.ETX_VAL) {
				for (int i = 3; i < dataLen + 3; i++)
					queueData.add(frame[i]);
				if (trace)
					MfAudioMisc.traceHex(LOG_TAG, "recv data:", frame, frameLen);
			}
			frameLen = 0;
		}
	}
}
