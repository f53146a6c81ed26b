package com.valvitix.pos.bundle;

import android.os.Handler;
import android.os.Looper;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The SMIT reader's end of the audio link (the stand-in {@link SmitReader} answers): it hears what
 * the phone plays through Robolectric's AudioTrack and answers into its AudioRecord (the microphone).
 * A byte is 11 cells of 20 samples at 44.1 kHz: a start 0, 8 bits from the lowest, even parity, a
 * stop 1; every cell starts with a change of level, and a 1 changes again in its middle.
 */
public final class SmitAudio {
	public static final int CELL = 20;

	/** Puts the reader on the phone's audio jack. */
	public static SmitReader attach() {
		Queue<short[]> line = new ConcurrentLinkedQueue<short[]>();
		Handler main = new Handler(Looper.getMainLooper());
		SmitReader reader = SmitReader.over(frame -> line.add(modulate(frame)));
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			byte[] frame = demodulate(pcm);
			main.post(() -> {
				try {
					reader.receive(frame);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private short[] sound = new short[0];
			private int at;

			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				if (at == sound.length && line.peek() != null) {
					sound = line.poll();
					at = 0;
				}
				int n = Math.min(size, sound.length - at);
				System.arraycopy(sound, at, buf, offset, n);
				at += n;
				if (n == 0) { // silence
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					n = Math.min(size, 64);
					Arrays.fill(buf, offset, offset + n, (short) 0);
				}
				return n;
			}
		});
		return reader;
	}

	/** The samples of a frame: the line idles at 1 before and after it, then falls silent. */
	public static short[] modulate(byte[] frame) {
		ShortBuffer out = ShortBuffer.allocate((40 + 11 * frame.length) * CELL + 600);
		short[] level = { 12000 };
		for (int i = 0; i < 30; i++) {
			cell(out, level, 1);
		}
		for (byte b : frame) {
			cell(out, level, 0);
			for (int i = 0; i < 8; i++) {
				cell(out, level, b >> i & 1);
			}
			cell(out, level, Integer.bitCount(b & 0xff) % 2);
			cell(out, level, 1);
		}
		for (int i = 0; i < 10; i++) {
			cell(out, level, 1);
		}
		return out.array();
	}

	private static void cell(ShortBuffer out, short[] level, int bit) {
		for (int i = 0; i < CELL; i++) {
			if (i == 0 || bit == 1 && i == CELL / 2) {
				level[0] = (short) -level[0];
			}
			out.put(level[0]);
		}
	}

	/** The bytes in one burst the phone played (16-bit little-endian), which starts at a byte's start cell. */
	public static byte[] demodulate(byte[] pcm) {
		byte[] out = new byte[pcm.length / 2 / (11 * CELL)];
		for (int i = 0; i < out.length; i++) {
			for (int bit = 0; bit < 8; bit++) {
				int at = i * 11 * CELL + (1 + bit) * CELL;
				if (sample(pcm, at) != sample(pcm, at + CELL * 3 / 4)) {
					out[i] |= 1 << bit;
				}
			}
		}
		return out;
	}

	private static short sample(byte[] pcm, int i) {
		return (short) (pcm[2 * i + 1] << 8 | pcm[2 * i] & 0xff);
	}
}
