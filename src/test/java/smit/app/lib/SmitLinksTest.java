package smit.app.lib;

import static com.valvitix.pos.bundle.SmitReader.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valvitix.pos.bundle.SmitAudio;
import com.valvitix.pos.bundle.SmitReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Smit over its audio and serial links, to the stand-in reader, through the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmitLinksTest {
	private static final String READ = "{\"amount\":12.5,\"trade_type\":1}";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final Smit.OnSmitListener listener = new Smit.OnSmitListener() {
		public void onScanFinished(List<BluetoothDevice> devices) { }
		public void onDeviceConnected(BluetoothDevice device) { events.add("connected"); }
		public void onDeviceDisconnect(BluetoothDevice device) { }
		public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) { }
		public void onResponse(int type, Object response) { events.add(Integer.toHexString(type) + " " + response); }
		public void onError(int code, String message) { events.add("error " + code); }
	};
	/**
	 * Bytes of the port file already handled, the reader's own answers included, so the poll below
	 * hands the reader only what the phone wrote since.
	 */
	private long told;

	@Test
	public void connectsByAudioAndReadsACard() throws Exception {
		SmitReader reader = SmitAudio.attach();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true); // plugged in
		Smit smit = new Smit(context, Smit.ENCRYPT_TYPE_FIXED_KEY, "");
		smit.setOnSmitListener(listener);
		smit.setOnSmitAudioListener(new Smit.OnSmitAudioListener() {
			public void onAudioConnected() { events.add("audio connected"); }
			public void onAudioDisconnected() { }
		});
		smit.getPos().initAudio();
		assertEquals(Smit.SMIT_NO_ERROR, smit.connectByAudio());
		// await idles the main looper in 10 ms steps, so the link's answers get through; it fails
		// once 30 s of that clock pass.
		await(() -> !events.isEmpty());
		assertEquals(List.of("audio connected"), events);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onHeadsetJackOn", ShadowToast.getTextOfLatestToast());

		readsACard(smit);
		assertEquals(List.of("4001", "4003 {\"random_num\":8,\"device_sn\":\"041100000001\"}",
				"4004 {\"pin_key_request\":17,\"mac_key_request\":18,\"encrypt_key_request\":19,\"device_sn\":\"041100000001\"}",
				"4005 " + READ), reader.messages());
		smit.stop();
	}

	@Test
	public void connectsBySerialLinkAndReadsACard() throws Exception {
		// the serial device: the phone writes at its end, the reader appends its answers after them
		File port = File.createTempFile("uart", null);
		port.deleteOnExit();
		// Each answer is appended to the file and counted in told before the poll reads the file
		// again, both on the main looper, so the reader never receives its own frames.
		SmitReader reader = SmitReader.over(frame -> {
			try {
				Files.write(port.toPath(), frame, StandardOpenOption.APPEND);
				told += frame.length;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			public void run() {
				try {
					byte[] all = Files.readAllBytes(port.toPath());
					// Only bytes past told are the phone's; with nothing new, the poll just posts
					// itself again every POLL_MS.
					if (all.length > told) {
						byte[] sent = Arrays.copyOfRange(all, (int) told, all.length);
						told = all.length;
						reader.receive(sent);
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				main.postDelayed(this, SmitReader.POLL_MS);
			}
		});
		Smit smit = new Smit(context, "{\"protocol_type\":2,\"work_mode\":3,\"encrypt_type\":{\"type\":1,\"key\":\"\"}}");
		smit.setOnSmitListener(listener);
		assertTrue(smit.openUart(port.getPath(), 115200));
		await(() -> !events.isEmpty());
		assertEquals("4001 {\"status\":\"00\",\"device_sn\":\"041100000001\"}", events.get(0));

		readsACard(smit);
		assertEquals(List.of("4001", "4005 " + READ), reader.messages());
		smit.stop();
	}

	private void readsACard(Smit smit) throws Exception {
		// The answer is the first event added after the exec, found by the count taken here.
		int before = events.size();
		smit.exec(Smit.MSG_TYPE_READ_MAG, READ);
		await(() -> events.size() > before);
		String answer = events.get(before);
		assertTrue(answer, answer.startsWith("4005 "));
		assertEquals("6222021234567890128", new JSONObject(answer.substring(5)).getString("PAN"));
	}
}
