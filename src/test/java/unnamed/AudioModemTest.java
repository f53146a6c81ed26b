package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pay.boss.util.Utils;
import com.valvitix.pos.bundle.SmitAudio;
import com.valvitix.pos.bundle.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Frames heard on the SMIT audio link: type 2 ends in an XOR, type 3 in a MODBUS CRC-16 (low byte first), both in 0x40. */
@RunWith(RobolectricTestRunner.class)
public class AudioModemTest {
	// payload "ABC": XOR of 00 03 41 42 43 is 43; CRC-16/MODBUS of them is 0x0105
	private static final String TYPE2 = "02000003414243" + "43" + "40";
	private static final String TYPE3 = "03000003414243" + "0501" + "40";

	@Test
	public void aFrameGoesOnOnlyWhenItsCheckHolds() {
		assertEquals(List.of(TYPE2), heard(TYPE2));
		assertEquals(List.of(TYPE3), heard("55" + TYPE3)); // what comes before a frame's start is dropped
		assertEquals(List.of(), heard("02000003414243" + "44" + "40"));
		assertEquals(List.of(), heard("03000003414243" + "0105" + "40"));
		assertEquals("374b", Crc16Util.crc16Hex("31 32 33 34 35 36 37 38 39")); // the check value 0x4B37
	}

	/** A restart leaves one recorder, though the old one's read ignores the interrupt, as a device's does. */
	@Test
	public void aRestartedRecordingKeepsOneRecorder() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				boolean interrupted = Thread.interrupted();
				for (long end = System.nanoTime() + 200_000_000L; System.nanoTime() < end;) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		long recorders = recorders();
		AudioModem modem = new AudioModem(RuntimeEnvironment.getApplication());
		modem.startRecording();
		Thread.sleep(50);
		modem.startRecording();
		Thread.sleep(500);
		assertEquals(recorders + 1, recorders());
		modem.stopRecording();
		ShadowAudioRecord.clearSource();
	}

	private static long recorders() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof AudioModem.RecordThread && t.isAlive()).count();
	}

	/** The frames a new modem (one per request) makes of what the reader sends. */
	private static List<String> heard(String hex) {
		AudioModem modem = new AudioModem(RuntimeEnvironment.getApplication());
		List<String> frames = new ArrayList<String>();
		modem.setFrameListener(frame -> frames.add(HexUtil.toHex(frame)));
		for (short sample : SmitAudio.modulate(Utils.hex2byte(hex.getBytes()))) {
			modem.processSample(sample);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return frames;
	}
}
