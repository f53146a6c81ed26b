/*
 * Runs Controler's command groups against an MfReader installed at a Bluetooth address. Each test
 * calls Controler and checks the decoded result and, where framing matters, the hex request that
 * reader.requests recorded. connect installs the reader, initialises Controler for Bluetooth,
 * connects, then clears requests so each test's indices start at 0. disconnect clears mf.pinBlock
 * and drops the link. Some tests steer the reader's replies through system properties
 * (mf.pinBlock, mf.card) or through reader.reply and reader.stale, so a test that sets a property
 * has to clear it.
 */
package com.mf.mpos.pub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.MfReader;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.InputPinResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.pub.result.UpdatePosResult;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Controler's commands, group by group, over CommBluetooth to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class ControlerTest {
	private static final String SN = "35012345678901234";
	private MfReader reader;

	@Before
	public void connect() throws Exception {
		reader = MfReader.install("00:11:22:33:44:55", SN);
		Controler.Init(RuntimeEnvironment.getApplication(), CommEnum.CONNECTMODE.BLUETOOTH);
		assertTrue(Controler.connectPos("00:11:22:33:44:55").bConnected); // the reader took SetDatetime
		// connectPos already sent a request, so clearing here keeps requests.get(0) the first
		// command the test itself sends.
		reader.requests.clear();
	}

	@After
	public void disconnect() {
		System.clearProperty("mf.pinBlock");
		Controler.disconnectPos();
	}

	@Test
	public void framesCarryTheBcdLengthTheIdAndTheCheck() {
		MessageSend.ID = 0x7F;
		Controler.InputPin((byte) 6, (byte) 60, "6222021234567890123");
		// The length 0027 is decimal 27 in BCD: 4 command and ID bytes, 063C, the 2-byte PAN
		// length 0019 and 19 PAN bytes; the closing 02 is outside that count.
		String body = "0027" + "2F1A217F" + "063C" + "0019" + MfReader.hex("6222021234567890123".getBytes()) + "02";
		// The check is the XOR of every body byte, from the length through the closing 02; the
		// leading 4D46 is not in it.
		int lrc = 0;
		for (byte b : MfReader.bytes(body))
			lrc ^= b;
		assertEquals("4D46" + body + String.format("%02X", lrc), reader.requests.get(0));
		assertEquals(0, MessageSend.ID); // rolled over; the reply carried 0

		Controler.InputPin((byte) 6, (byte) 60, null); // an IC card's PIN comes without a card number
		// Without a PAN the PAN length is 0000 and the frame length drops to 0008 = 4 + 2 + 2.
		assertTrue(reader.requests.get(1).startsWith("4D4600082F1A2100063C000002"));

		byte[] block = new byte[150];
		Arrays.fill(block, (byte) 0x5A);
		assertArrayEquals(block, Controler.CommTest(block, block.length, 2000).testdata);
		// 150 data bytes give the command's own length 0150 and a frame length of 0156, which is 6
		// bytes more; the reply must echo all 150 bytes.
		assertTrue(reader.requests.get(2).startsWith("4D4601562F1D0A01" + "0150"));
	}

	@Test
	public void aStaleIdIsSkippedAStatusDecidesAndSilenceTimesOut() {
		// stale makes the reader answer first with an out-of-date ID; Beep still ends with
		// NOERROR, so Controler passes over that reply and takes the matching one.
		reader.stale = true;
		assertEquals(COMMRET.NOERROR, Controler.Beep(1, 200, 0, 0).commResult);
		// The reader's status for command 0x1234 comes back as CMDNOTSUPPORT, not as a comm
		// failure.
		assertEquals(COMMRET.CMDNOTSUPPORT, Controler.Trans(new MessageSend(0x1234)).getCommRet());
		reader.reply(7432, null);
		assertEquals(COMMRET.TIMEOUT, Controler.ResetPos().commResult);
		Controler.disconnectPos();
		// Once the link is dropped, a command ends with CONNDISCONNECT.
		assertEquals(COMMRET.CONNDISCONNECT, Controler.GetRandomNum().commResult);
	}

	@Test
	public void pinMacAndDataEncryption() {
		InputPinResult pin = Controler.InputPin((byte) 6, (byte) 12, "6222021234567890123");
		assertEquals(CommEnum.POSKEYTYPE.OK, pin.keyType);
		assertEquals(6, pin.pwdLen);
		assertEquals("1122334455667788", MfReader.hex(pin.pinBlock));
		// An empty mf.pinBlock makes the reader report a cancelled entry, while the exchange
		// itself still ends with NOERROR.
		System.setProperty("mf.pinBlock", "");
		pin = Controler.InputPin((byte) 6, (byte) 12, "6222021234567890123");
		assertEquals(COMMRET.NOERROR, pin.commResult);
		assertEquals(CommEnum.POSKEYTYPE.CANCEL, pin.keyType);

		System.setProperty("mf.pinBlock", "0123456789ABCDEF");
		assertEquals("0123456789ABCDEF", MfReader.hex(Controler.CalPin("123456".getBytes(), "6222").pinBlock));
		// The reader's MAC here is the XOR of the 8-byte blocks, with the short last block padded
		// with zeros: first byte 01 ^ 10 ^ FF = EE, and the other bytes pass through unchanged.
		byte[] macdata = MfReader.bytes("0102030405060708" + "1000000000000000" + "FF");
		assertEquals("EE02030405060708", MfReader.hex(Controler.CalMac(CommEnum.MACALG.X99, macdata, macdata.length).macvalue));
		assertEquals("ABCD", MfReader.hex(Controler.CalData(new byte[16], MfReader.bytes("ABCD")).dataBlock));
	}

	@Test
	public void keyLoading() {
		byte[] key = new byte[16];
		assertTrue(Controler.LoadKek(CommEnum.KEKTYPE.SIGNALE, key, new byte[4], key).loadResult);
		assertTrue(Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0,
				CommEnum.MAINKEYTYPE.SIGNALE, key, new byte[4], key).loadResult);
		assertTrue(Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLE, new byte[40], 40).loadResult);
		assertTrue(reader.requests.get(2).startsWith("4D4600662F3A23")); // 2 + 3 * 20 key bytes
		assertEquals(COMMRET.PARAMSERR, Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0,
				CommEnum.WORKKEYTYPE.DOUBLE, new byte[24], 24).commResult);
		assertEquals(3, reader.requests.size()); // a wrong length is not sent
		assertTrue(Controler.SetKeyIndex(CommEnum.KEYINDEX.INDEX0).setResult);
	}

	@Test
	public void aidAndCaKeyManagement() {
		Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, MfReader.bytes("A000000333010101"));
		Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, MfReader.bytes("A000000333010102"));
		Controler.ICAidManage(CommEnum.ICAIDACTION.DELETE, MfReader.bytes("A000000333010101"));
		// The reader keeps the AID list across calls, so READLIST shows the outcome of the ADD,
		// ADD, DELETE order.
		assertEquals("A000000333010102", MfReader.hex(Controler.ICAidManage(CommEnum.ICAIDACTION.READLIST, null).aid));
		Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, MfReader.bytes("A00000033304"));
		Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.CLEAR, null);
		// CLEAR empties the key list, so READLIST then reports a length of 0.
		assertEquals(0, Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.READLIST, null).publicKeyLen);
	}

	@Test
	public void deviceInfoRandomClockAndPower() {
		ReadPosInfoResult info = Controler.ReadPosInfo();
		// Only the first 15 of the 17 serial digits the reader was installed with come back.
		assertEquals(SN.substring(0, 15), info.sn);
		assertEquals("V1.0", info.posVer);
		assertEquals(8, Controler.GetRandomNum().randomNum.length);
		assertEquals(COMMRET.NOERROR, Controler.SetDatetime("20250102030405").commResult);
		// The datetime comes back as it was set, apart from surrounding blanks that trim removes.
		assertEquals("20250102030405", Controler.GetDatetime().datetime.trim());
		Controler.SetMTCode("123456789012345", "87654321");
		assertEquals("87654321", Controler.GetMTCode().tcode);
		assertTrue(Controler.ResetPos().resetStatus);
		assertEquals(COMMRET.NOERROR, Controler.PoweroffPos(CommEnum.POWERACTION.POWEROFF).commResult);
	}

	@Test
	public void aChipCardGoesThroughEmv() {
		// mf.card=chip makes the reader present a chip card; the finally block clears it so later
		// tests are unaffected.
		System.setProperty("mf.card", "chip");
		try {
			StartEmvResult emv = Controler.StartEmv(1000, 0, CommEnum.TRANSTYPE.FUNC_SALE,
					CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
			assertEquals(CommEnum.STARTEMVRESULT.ONLINE, emv.execResult);
			assertTrue(emv.onlinePinInput);
			GetEmvDataResult data = Controler.GetEmvData(Collections.singletonList(MfReader.bytes("9F02")), true);
			// The value 000000001000 is the amount 1000 passed to StartEmv, written as 6 BCD bytes
			// under tag 9F02.
			assertEquals("9F0206000000001000", MfReader.hex(data.tlvData));
			// The PAN comes back with its trailing F nibble kept.
			assertEquals("6222021234567890128F", data.pan);
			assertEquals("301231", data.expiredate);
			assertEquals("01", data.pansn);
			assertEquals(CommEnum.EMVDEALONLINERSP.SUCC, Controler.EmvDealOnlineRsp(true, new byte[0], 0).authResult);
			assertEquals(COMMRET.NOERROR, Controler.EndEmv().commResult);
		} finally {
			System.clearProperty("mf.card");
		}
	}

	@Test
	public void firmwareUpdateSendsPartsAndTheirDigest() {
		final ByteArrayInputStream image = new ByteArrayInputStream(new byte[1500]);
		// UpdatePos drives the whole transfer through the callback: totalsize sizes it and read
		// pulls each part from the image stream.
		UpdatePosResult result = Controler.UpdatePos(new IUpdatePosProc() {
			public int totalsize() {
				return 1500;
			}

			public void UpdateProcess(int current, int total) {
			}

			public int read(byte[] buffer, int offset, int len) {
				return image.read(buffer, offset, len);
			}
		});
		assertEquals(CommEnum.UPDATERESCODE.SUCC, result.rescode);
		assertEquals(4, reader.requests.size()); // begin, 1024 and 476 bytes, end
		assertTrue(result.bUpdateSucc);
		// With this reply set for 7433, the status-driven UpdatePos reports bUpdateSucc as false.
		reader.reply(7433, "3030" + "02" + "3030" + MfReader.hex(new byte[20]));
		assertFalse(Controler.UpdatePos(CommEnum.UPDATESTATUS.UPDATEING, 0, new byte[10], 10).bUpdateSucc);
	}
}
