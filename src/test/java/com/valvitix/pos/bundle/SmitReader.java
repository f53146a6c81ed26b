package com.valvitix.pos.bundle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import unnamed.BluetoothConnector;

/**
 * Stand-in for the SMIT Bluetooth card reader (a device is not rebuilt here). {@link #install()} puts
 * it in range of the phone, whose Bluetooth it turns on: it answers a discovery, and on Robolectric's
 * shadow RFCOMM socket it answers the frames of the native stand-in (stubs/smitsdk/smitsdk.c):
 * 02 00 Lhi Llo [2-byte message type][JSON] XOR 40. It holds no key, as the app gives none, so the
 * JSON goes plain. All of it runs on the main looper, every {@link #POLL_MS} ms. {@link #over} puts
 * the same reader on another link (audio, serial).
 *
 * <p>Messages: 0x4001 device info, 0x4003 device auth and 0x4004 work-key sync answer at once;
 * 0x4005 read card, 0x4006 PIN and 0x4007 chip read answer {@link #CARD_DELAY_MS} later, as a person
 * takes that long; 0x400B cancel drops a pending read; 0x400E takes the bank result.
 *
 * <p>The run gives the card as system properties, read at each read: {@code smit.reader} (the
 * reader's name and serial, default 041100000001), {@code smit.card} ({@code swipe} (default),
 * {@code chip}, anything else: no card, so the read times out with 92), {@code smit.pan},
 * {@code smit.expiry} (YYMM), {@code smit.serviceCode}, {@code smit.panSequence} (chip),
 * {@code smit.pin} (the PIN typed on the reader; empty: none). A swiped card whose service code
 * starts with 2 or 6 answers 58; the person then inserts it. The PIN block (ISO 9564 format 0)
 * goes in the clear, as the reader holds no PIN key.
 */
public final class SmitReader {
	public static final long CARD_DELAY_MS = 500;
	public static final long POLL_MS = 20;
	public static final String ADDRESS = "00:0B:04:11:00:01";
	private static SmitReader current;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final List<String> messages = new ArrayList<String>();
	private final Map<Integer, Queue<String>> answers = new HashMap<Integer, Queue<String>>();
	private BluetoothSocket socket;
	private boolean linked, inserted;
	private String amount = "0";
	private Runnable pending;
	private Consumer<byte[]> link = this::toSocket;

	private final Runnable poll = new Runnable() {
		public void run() {
			try {
				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
					Context context = RuntimeEnvironment.getApplication();
					context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
					context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
				}
				if (socket == null) {
					socket = device.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID);
				}
				if (socket.isConnected()) {
					linked = true;
					read(shadowOf(socket).getOutputStreamSink());
				} else if (linked) {
					// a closed shadow socket can't connect again: the next link gets a new one
					linked = false;
					socket = null;
					received.reset();
					handler.removeCallbacks(pending);
					ShadowBluetoothDevice.reset();
				}
			} catch (Exception e) {
				Log.e("SmitReader", "link: " + e);
			}
			handler.postDelayed(this, POLL_MS);
		}
	};

	/** Puts the reader in range, in place of one installed before. */
	public static SmitReader install() {
		if (current != null) {
			current.handler.removeCallbacksAndMessages(null);
		}
		current = new SmitReader();
		shadowOf(current.adapter).setEnabled(true);
		shadowOf(current.device).setName(name());
		current.handler.post(current.poll);
		return current;
	}

	/** A reader whose frames come through {@link #receive} and go out through link, on the main looper. */
	public static SmitReader over(Consumer<byte[]> link) {
		current = new SmitReader();
		current.link = link;
		return current;
	}

	/** The messages the reader got, in turn: the type in 4 hex digits, then its JSON if any. */
	public List<String> messages() {
		return messages;
	}

	/**
	 * The next read of this type (0x4005, 0x4006, 0x4007) ends with this status, not the card's:
	 * 58 a chip card swiped, 93 a bad swipe, 91 the chip not read, 92 no card in time, 99 cancelled on
	 * the reader, 5A the battery low.
	 */
	public SmitReader answer(int type, String status) {
		answers.computeIfAbsent(type, t -> new ArrayDeque<String>()).add(status);
		return this;
	}

	/** Runs the main looper, giving the link's threads real time too, until done (at most 30 s of its clock). */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("not done in 30 s; the reader got " + current.messages);
		}
	}

	private static String name() {
		return System.getProperty("smit.reader", "041100000001");
	}

	private void read(InputStream in) throws Exception {
		int count = in.available();
		if (count == 0) {
			return;
		}
		byte[] bytes = new byte[count];
		receive(Arrays.copyOf(bytes, in.read(bytes)));
	}

	/** Bytes the phone sent: each whole frame in them gets its answer. */
	public void receive(byte[] bytes) throws Exception {
		received.write(bytes);
		byte[] buf = received.toByteArray();
		int at = 0;
		while (buf.length - at >= 6) {
			int size = (buf[at + 2] & 0xff) << 8 | buf[at + 3] & 0xff;
			if (buf.length - at < size + 6) {
				break;
			}
			byte check = 0;
			for (int i = at + 2; i < at + size + 4; i++) {
				check ^= buf[i];
			}
			if (buf[at] == 2 && size >= 2 && check == buf[at + size + 4] && buf[at + size + 5] == 0x40) {
				onMessage((buf[at + 4] & 0xff) << 8 | buf[at + 5] & 0xff, new String(buf, at + 6, size - 2, StandardCharsets.UTF_8));
				at += size + 6;
			} else {
				at = buf.length; // not a frame: drop what came
			}
		}
		received.reset();
		received.write(buf, at, buf.length - at);
	}

	private void onMessage(int type, String data) throws Exception {
		messages.add(String.format("%04X", type) + (data.isEmpty() ? "" : " " + data));
		JSONObject reply = new JSONObject().put("status", "00");
		switch (type) {
		case 0x4001:
			reply.put("device_sn", name());
			break;
		case 0x4005:
			amount = new JSONObject(data).optString("amount", "0");
			later(type, this::readCard);
			return;
		case 0x4006:
			later(type, () -> new JSONObject().put("status", "00").put("pin_data", pinBlock()));
			return;
		case 0x4007:
			later(type, () -> card(1).put("pin_data", pinBlock()));
			return;
		case 0x400B:
			handler.removeCallbacks(pending);
			break;
		case 0x4003:
		case 0x4004:
		case 0x400E:
			break;
		default:
			return;
		}
		send(type, reply);
	}

	private interface Read {
		JSONObject result() throws Exception;
	}

	private void later(int type, Read read) {
		handler.removeCallbacks(pending);
		pending = () -> {
			try {
				Queue<String> statuses = answers.get(type);
				String status = statuses == null ? null : statuses.poll();
				send(type, status != null ? new JSONObject().put("status", status).put("pin_data", "") : read.result());
			} catch (Exception e) {
				Log.e("SmitReader", "read: " + e);
			}
		};
		handler.postDelayed(pending, CARD_DELAY_MS);
	}

	private JSONObject readCard() throws Exception {
		String card = System.getProperty("smit.card", "swipe");
		if (card.equals("chip") || inserted) {
			inserted = false;
			return new JSONObject().put("status", "A0");
		}
		if (!card.equals("swipe")) {
			return new JSONObject().put("status", "92");
		}
		if (serviceCode().startsWith("2") || serviceCode().startsWith("6")) {
			inserted = true;
			return new JSONObject().put("status", "58");
		}
		return card(0);
	}

	/** The card's fields: cardTag 0 for a swiped card, 1 for the chip. */
	private JSONObject card(int cardTag) throws Exception {
		String pan = System.getProperty("smit.pan", "6222021234567890128");
		String track2 = pan + "=" + System.getProperty("smit.expiry", "3012") + serviceCode();
		String sequence = cardTag == 1 ? System.getProperty("smit.panSequence", "01") : "";
		String field55 = "";
		if (cardTag == 1) {
			long cents = new BigDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
			field55 = "5F3401" + sequence + "9F0206" + String.format("%012d", cents);
		}
		return new JSONObject().put("status", "00").put("card_tag", cardTag).put("card_data", track2).put("PAN", pan)
				.put("track2_data", track2).put("track3_data", "").put("field_23_data", sequence.isEmpty() ? "" : "0" + sequence)
				.put("field_55_data", field55).put("field_non55_data", "");
	}

	private static String serviceCode() {
		return System.getProperty("smit.serviceCode", "101");
	}

	/** ISO 9564 format 0: the PIN field XOR the PAN's 12 digits before the check digit; "" without a PIN. */
	private static String pinBlock() {
		String pin = System.getProperty("smit.pin", "123456");
		if (pin.isEmpty()) {
			return "";
		}
		String pan = System.getProperty("smit.pan", "6222021234567890128");
		String field = String.format("0%d%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(0, 14 - pin.length());
		String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		StringBuilder block = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			block.append(Integer.toHexString(Character.digit(field.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)));
		}
		return block.toString().toUpperCase();
	}

	private void send(int type, JSONObject reply) throws IOException {
		byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
		int size = data.length + 2;
		byte[] frame = new byte[size + 6];
		frame[0] = 2;
		frame[2] = (byte) (size >> 8);
		frame[3] = (byte) size;
		frame[4] = (byte) (type >> 8);
		frame[5] = (byte) type;
		System.arraycopy(data, 0, frame, 6, data.length);
		for (int i = 2; i < size + 4; i++) {
			frame[size + 4] ^= frame[i];
		}
		frame[size + 5] = 0x40;
		link.accept(frame);
	}

	private void toSocket(byte[] frame) {
		try {
			if (socket != null && socket.isConnected()) {
				OutputStream out = shadowOf(socket).getInputStreamFeeder();
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			Log.e("SmitReader", "send: " + e);
		}
	}
}
