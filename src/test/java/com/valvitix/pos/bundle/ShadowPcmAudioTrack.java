package com.valvitix.pos.bundle;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack, which also hands 16-bit samples written as shorts to its
 * OnAudioDataWrittenListeners (as little-endian bytes), as it does bytes: the SMIT audio link writes
 * shorts. Set for all tests in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		ByteBuffer bytes = ByteBuffer.allocate(2 * size).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data, offset, size);
		return native_write_byte(bytes.array(), 0, 2 * size, format, blocking) / 2;
	}
}
