package unnamed;

import static com.valvitix.pos.bundle.SmitReader.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;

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
		Thread[] told = new Thread[1];
		service.setConnectionListener(new BluetoothService.ConnectionListener() {
			public void onConnected() {}
			public void onConnectionLost() {}
			public void onAdapterOff() { offOn[0]++; told[0] = Thread.currentThread(); }
			public void onAdapterOn() { offOn[1]++; }
		});
		service.start();
		Thread.sleep(1500);
		adapter.disable();
		await(() -> offOn[0] > 0); // before the service asks the adapter to come on, after 5 polls
		int ons = offOn[1];
		adapter.enable();
		await(() -> offOn[1] > ons);
		assertEquals(1, offOn[0]);
		assertEquals(Looper.getMainLooper().getThread(), told[0]);
		service.stop();
	}

	@Test
	public void aStoppedServiceStartsAgainWithOnePairingReceiver() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Intent pairing = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
		BluetoothService service = new BluetoothService(context);
		int[] polls = new int[1];
		service.setStatusListener(new BluetoothService.StatusListener() {
			public void onStateChanged(int interval) { polls[0]++; }
			public void onLog(String message) {}
		});
		service.start();
		service.stop();
		assertFalse(shadowOf(context).hasReceiverForIntent(pairing));
		service.start(); // while the stopped poll thread still sleeps
		await(() -> polls[0] >= 3);
		service.stop();
		Thread.sleep(1500); // the poll thread has ended
		service.start();
		assertEquals(1, shadowOf(context).getReceiversForIntent(pairing).size());
		service.stop();
	}

	@Test
	public void withoutBluetoothTheServiceStartsAndSaysSoOnItsLooper() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothService service = new BluetoothService(RuntimeEnvironment.getApplication());
		Thread[] told = new Thread[1];
		service.setStatusListener(new BluetoothService.StatusListener() {
			public void onStateChanged(int interval) {}
			public void onLog(String message) { if (message.equals("Bluetooth is not supported.")) told[0] = Thread.currentThread(); }
		});
		service.start();
		await(() -> told[0] != null);
		assertEquals(Looper.getMainLooper().getThread(), told[0]);
		service.stop();
	}
}
