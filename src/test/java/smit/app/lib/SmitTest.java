package smit.app.lib;

import static com.valvitix.pos.bundle.SmitReader.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.valvitix.pos.bundle.SmitReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Smit over the native stand-in (LibSmitApp) and the project's Bluetooth link, to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class SmitTest {
	private final List<String> events = new ArrayList<String>();
	private BluetoothDevice found;

	@Test
	public void connectsThroughTheHandshakeAndReadsACard() throws Exception {
		SmitReader reader = SmitReader.install();
		Smit smit = new Smit(RuntimeEnvironment.getApplication(), Smit.ENCRYPT_TYPE_FIXED_KEY, "");
		smit.setOnSmitListener(new Smit.OnSmitListener() {
			public void onScanFinished(List<BluetoothDevice> devices) { }
			public void onDeviceConnected(BluetoothDevice device) { events.add("connected " + device.getName()); }
			public void onDeviceDisconnect(BluetoothDevice device) { }
			public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) { found = device; }
			public void onResponse(int type, Object response) { events.add(Integer.toHexString(type) + " " + response); }
			public void onError(int code, String message) { events.add("error " + code); }
		});
		smit.start();
		await(() -> smit.getPos().isPrepared());
		assertTrue(smit.scan());
		await(() -> found != null);
		smit.connect(found);
		await(() -> !events.isEmpty());
		assertEquals(List.of("connected 041100000001"), events);
		assertTrue(smit.isConnected());

		smit.exec(Smit.MSG_TYPE_READ_MAG, "{\"amount\":12.5,\"trade_type\":1}");
		await(() -> events.size() > 1);
		assertTrue(events.get(1), events.get(1).startsWith("4005 "));
		JSONObject card = new JSONObject(events.get(1).substring(5));
		assertEquals("00", card.getString("status"));
		assertEquals("6222021234567890128", card.getString("PAN"));
		assertEquals(List.of("4001", "4003 {\"random_num\":8,\"device_sn\":\"041100000001\"}",
				"4004 {\"pin_key_request\":17,\"mac_key_request\":18,\"encrypt_key_request\":19,\"device_sn\":\"041100000001\"}",
				"4005 {\"amount\":12.5,\"trade_type\":1}"), reader.messages());
	}
}
