package com.mf.mpos.audio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The reader's audio replies, modulated as MfAudioTrack does, decoded from the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MfAudioRecordTest {
	private final List<Short> line = new ArrayList<Short>();
	private short level = 12000;

	@Test
	public void checkedFramesReachTheQueueAtEitherRate() throws Exception {
		frame(10, 0x4D, 0x46, 0x07); // good, at MfAudioTrack's cell width
		frame(10, 0xEE, 0xEE, -1); // bad XOR: dropped
		frame(20, 0x00, 0x02, 0x30); // good, at half the rate
		final short[] samples = new short[line.size()];
		for (int i = 0; i < samples.length; i++)
			samples[i] = line.get(i);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;

			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					buf[offset + i] = pos < samples.length ? samples[pos++] : 0;
				return size;
			}
		});
		MfAudioRecord.startRecord(false, false);
		for (int i = 0; i < 500 && MfAudioRecord.queueData.size() < 6; i++)
			Thread.sleep(10);
		MfAudioRecord.stopRecord();
		assertEquals("[77, 70, 7, 0, 2, 48]", MfAudioRecord.queueData.toString());
	}

	/** Idle 1s, then STX_VAL, length 3 (bps base 1 in the top bits), the data, XOR, ETX_VAL, then silence. */
	private void frame(int cell, int a, int b, int c) {
		int xor = 0x40 ^ 0x03 ^ a ^ b ^ (c & 0xFF);
		for (int i = 0; i < 30; i++)
			bit(cell, 1);
		for (int v : new int[] { 0x55, 0x40, 0x03, a, b, c, c < 0 ? 0 : xor, 0xFF })
			word(cell, v & 0xFF);
		for (int i = 0; i < 10; i++)
			bit(cell, 1);
		for (int i = 0; i < 600; i++)
			line.add((short) 0);
	}

	/** Start bit, 8 data bits LSB first, even parity, one idle 1. */
	private void word(int cell, int v) {
		bit(cell, 0);
		for (int i = 0; i < 8; i++)
			bit(cell, v >> i & 1);
		bit(cell, Integer.bitCount(v) % 2);
		bit(cell, 1);
	}

	/** Every cell starts with a level change; a 1 changes again in the middle. */
	private void bit(int cell, int value) {
		for (int i = 0; i < cell; i++) {
			if (i == 0 || (value == 1 && i == cell / 2))
				level = (short) -level;
			line.add(level);
		}
	}
}
