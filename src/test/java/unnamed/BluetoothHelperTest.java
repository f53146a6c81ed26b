package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvitix.pos.bundle.util.HexUtil;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The SPP link as Pos drives it, against Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
	private final List<String> events = new ArrayList<String>();

	@Test
	public void ticksScansConnectsAndCarriesBytes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothHelper helper = BluetoothFactory.create(context, 0);
		Recorder recorder = new Recorder();
		helper.setListener(recorder);
		helper.addListener(recorder); // told once all the same
		helper.start(null, null, null, null);
		helper.scan();
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		await("finished 1");
		assertEquals(List.of("started", "tick true", "found 00:11:22:33:44:55", "finished 1"), events);

		ShadowBluetoothSocket socket = shadowOf(reader.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID));
		assertTrue(helper.connect(reader));
		await("connected 00:11:22:33:44:55");
		helper.write(new byte[] { 1, 2, 3 }, "00:11:22:33:44:55");
		byte[] written = new byte[3];
		new DataInputStream(socket.getOutputStreamSink()).readFully(written);
		assertArrayEquals(new byte[] { 1, 2, 3 }, written);
		socket.getInputStreamFeeder().write(new byte[] { 4, 5 });
		await("data 0405");
		helper.disconnect(null);
		await("disconnected 00:11:22:33:44:55");
	}

	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 300 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(event + " in " + events, events.contains(event));
	}

	private final class Recorder implements BluetoothHelper.Listener {
		public void onStarted() { events.add("started"); }
		public void onStopped() { events.add("stopped"); }
		public void onScanFinished(List<BluetoothDevice> devices) { events.add("finished " + devices.size()); }
		public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device, int type, byte[] signal) { events.add("found " + device.getAddress()); }
		public void onDeviceConnected(BluetoothDevice device) { events.add("connected " + device.getAddress()); }
		public void onDeviceDisconnect(BluetoothDevice device) { events.add("disconnected " + device.getAddress()); }
		public void onTick(int interval, boolean connected, boolean scanning, List<BluetoothDevice> devices) { events.add("tick " + connected); }
		public void onData(byte[] data, BluetoothDevice device) { events.add("data " + HexUtil.toHex(data)); }
	}
}
