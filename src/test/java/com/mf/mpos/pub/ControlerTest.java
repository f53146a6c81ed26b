package com.mf.mpos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.result.CommTestResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.valvitix.pos.bundle.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The MF protocol end to end: Controler over CommBluetooth, a scripted reader on the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class ControlerTest {
	private static final String MAC = "00:11:22:33:44:55";
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Reply body (status and data) per command; "00" alone when none is set. */
	private final Map<Integer, String> replies = Collections.synchronizedMap(new HashMap<Integer, String>());
	private volatile boolean staleFirst;

	@Before
	public void connect() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		final InputStream fromApp = socket.getOutputStreamSink();
		final OutputStream toApp = socket.getInputStreamFeeder();
		Thread reader = new Thread() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(fromApp);
					while (true) {
						byte[] head = new byte[4];
						in.readFully(head);
						byte[] packet = Arrays.copyOf(head, 6 + bcd(head[2]) * 100 + bcd(head[3]));
						in.readFully(packet, 4, packet.length - 4);
						String hex = HexUtil.toHex(packet);
						requests.add(hex);
						int cmd = Integer.parseInt(hex.substring(10, 14), 16);
						int id = packet[7] == 0x7F ? 0 : packet[7] + 1;
						if (staleFirst)
							toApp.write(frame(cmd, packet[7], "3030" + "00"));
						toApp.write(frame(cmd, id, replies.getOrDefault(cmd, "3030")));
					}
				} catch (IOException e) {
					// the link closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH);
		assertTrue(Controler.connectPos(MAC).bConnected); // answered SetDatetime
		requests.clear();
	}

	@Test
	public void inputPinFramesTheRequestAndReadsTheReply() {
		MessageSend.ID = 0x7F;
		replies.put(6689, "3030" + "0006" + "1122334455667788");
		InputPinResult result = Controler.InputPin((byte) 6, (byte) 60, "6222021234567890123");

		String body = "0027" + "2F1A217F" + "063C" + "0019" + HexUtil.toHex("6222021234567890123".getBytes()) + "02";
		assertEquals("4D46" + body + lrc(body), requests.get(0));
		assertEquals(0, MessageSend.ID); // rolled over; the reply carried 0
		assertEquals(COMMRET.NOERROR, result.commResult);
		assertEquals(CommEnum.POSKEYTYPE.OK, result.keyType);
		assertEquals(6, result.pwdLen);
		assertEquals("1122334455667788", HexUtil.toHex(result.pinBlock));

		Controler.InputPin((byte) 6, (byte) 60, null); // an IC card's PIN comes without a card number
		assertTrue(requests.get(1).startsWith("4D4600082F1A2100063C000002"));
	}

	@Test
	public void aReplyWithTheStaleIdIsSkippedAndTheStatusDecides() {
		staleFirst = true;
		replies.put(7432, "3031"); // status "01"
		assertEquals(COMMRET.CMDNOTSUPPORT, Controler.ResetPos().commResult);
	}

	@Test
	public void startEmvPacksTheAmountsAndGetEmvDataUnpacksTheCardTags() {
		replies.put(7173, "3030" + "0301");
		StartEmvResult emv = Controler.StartEmv(1000, 0, CommEnum.TRANSTYPE.FUNC_SALE,
				CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
		assertTrue(requests.get(0).startsWith("4D4600302F1C05" + requests.get(0).substring(14, 16)
				+ "0021" + "9F0206000000001000" + "9F0306000000000000" + "9C0100" + "000601" + "02"));
		assertEquals(CommEnum.STARTEMVRESULT.ONLINE, emv.execResult);
		assertTrue(emv.onlinePinInput);

		String tlv = "5F340101" + "5A08622202123456789F" + "5F2403251231";
		replies.put(7172, "3030" + "0020" + tlv + "0020" + "0102030405060708");
		GetEmvDataResult data = Controler.GetEmvData(Collections.singletonList(EmvTagDef.EMV_TAG_9F26_IC_AC), true);
		assertEquals(COMMRET.NOERROR, data.commResult);
		assertEquals("01", data.pansn);
		assertEquals("622202123456789F", data.pan);
		assertEquals("251231", data.expiredate);
		assertEquals(20, data.nDatalen);
	}

	@Test
	public void lengthsAbove99AreBcd() {
		byte[] block = new byte[150];
		Arrays.fill(block, (byte) 0x5A);
		replies.put(7434, "3030" + "0150" + HexUtil.toHex(block));
		CommTestResult result = Controler.CommTest(block, block.length, 2000);
		assertTrue(requests.get(0).startsWith("4D4601562F1D0A"));
		assertEquals("0150", requests.get(0).substring(16, 20));
		assertArrayEquals(block, result.testdata);
	}

	private static int bcd(byte b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}

	private static String lrc(String hex) {
		int x = 0;
		for (int i = 0; i < hex.length(); i += 2)
			x ^= Integer.parseInt(hex.substring(i, i + 2), 16);
		return String.format("%02X", x);
	}

	/** A reply packet: 'M' 'F', BCD length, 2F, command, id, body, ETX, LRC. */
	private static byte[] frame(int cmd, int id, String body) {
		int len = body.length() / 2 + 4;
		String tail = String.format("%02d%02d2F%04X%02X", len / 100, len % 100, cmd, id) + body + "02";
		String hex = "4D46" + tail + lrc(tail);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < hex.length(); i += 2)
			out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		return out.toByteArray();
	}
}
