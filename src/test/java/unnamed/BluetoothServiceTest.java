package unnamed;

import static com.valvitix.pos.bundle.SmitReader.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvitix.pos.bundle.SmitReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The classic-Bluetooth service, to the stand-in SMIT reader on Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
	@Test
	public void connectsExchangesFramesAndAnswersPairing() throws Exception {
		SmitReader.install();
		Context context = RuntimeEnvironment.getApplication();
		BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SmitReader.ADDRESS);
		BluetoothService service = new BluetoothService(context);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		service.setDataListener(got::writeBytes);
		service.start();
		service.connect(reader);
		await(service::isConnected);

		service.send(new byte[] { 2, 0, 0, 2, 0x40, 0x01, 0x43, 0x40 }); // 0x4001 device info
		await(() -> got.size() > 0 && got.toByteArray()[got.size() - 1] == 0x40);
		byte[] frame = got.toByteArray();
		assertEquals("{\"status\":\"00\",\"device_sn\":\"041100000001\"}", new String(frame, 6, frame.length - 8, StandardCharsets.UTF_8));

		// the reader asks to pair: the service answers with its PIN (none set: empty)
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[0], shadowOf(reader).getPin());
		service.stop();
	}

	@Test
	public void anAdapterTurnedOffAndOnIsToldOnceEachWay() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication());
		int[] offOn = new int[2];
		service.setConnectionListener(new BluetoothService.ConnectionListener() {
			public void onConnected() {}
			public void onConnectionLost() {}
			public void onAdapterOff() { offOn[0]++; }
			public void onAdapterOn() { offOn[1]++; }
		});
		service.start();
		Thread.sleep(1500);
		adapter.disable();
		Thread.sleep(2500); // two polls, before the service asks the adapter to come on
		int ons = offOn[1];
		adapter.enable();
		await(() -> offOn[1] > ons);
		assertEquals(1, offOn[0]);
		service.stop();
	}
}
