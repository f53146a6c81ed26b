/*
 * Runs SwipeCardTask in mode 0 against an MfReader installed at the address the application names,
 * and reads the card three times. The first read is by stripe, the second by chip under
 * mf.card=chip, and the third finds no card under mf.card=none. read runs the task on 12.50 and
 * polls until its listener stores a result in result.
 */
package com.valvitix.pos.bundle.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mf.mpos.MfReader;
import com.mf.mpos.pub.Controler;
import com.valvitix.pos.bundle.MyApplication;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mode 0 of SwipeCardTask: it connects the chosen reader and reads the card by stripe or chip. */
@RunWith(RobolectricTestRunner.class)
public class SwipeCardTaskTest {
	/**
	 * The last onSwipeResult values: isOk, resultCode, errorCode and the card data.
	 */
	private Object[] result;

	@After
	public void disconnect() {
		// Clears the card mode and drops the reader connection, so each test starts unconnected.
		System.clearProperty("mf.card");
		Controler.disconnectPos();
	}

	@Test
	public void readsTheCardByStripeAndByChipOnTheChosenReader() throws Exception {
		MfReader reader = MfReader.install("00:11:22:33:44:66", "35012345678901234");
		((MyApplication) RuntimeEnvironment.getApplication()).setBluetoothAddress("00:11:22:33:44:66");

		Hashtable<?, ?> card = read();
		assertEquals("2F1D04", reader.requests.get(0).substring(8, 14)); // connected: SetDatetime first
		// A stripe read gives cardType 0, the PAN, and track 2 starting with the PAN.
		assertEquals("0", card.get("cardType"));
		assertEquals("6222021234567890128", card.get("PAN"));
		assertTrue(((String) card.get("encTrack2")).startsWith("6222021234567890128D3012101"));
		// The KSN is the first 15 characters of the id given to install: 35012345678901234 gives
		// 350123456789012.
		assertEquals("350123456789012", card.get("ksn"));

		System.setProperty("mf.card", "chip");
		card = read();
		// A chip read gives cardType 1, and its ICC data holds tag 9F02 with 12.50 as
		// 000000001250.
		assertEquals("1", card.get("cardType"));
		assertEquals("6222021234567890128", card.get("PAN"));
		assertTrue(((String) card.get("icc_card_data")).contains("9F0206000000001250"));

		System.setProperty("mf.card", "none");
		read();
		// With no card, the result fails with resultCode 1.
		assertEquals(false, result[0]);
		assertEquals(1, result[2]);
	}

	private Hashtable<?, ?> read() throws InterruptedException {
		// Cleared so the wait below sees only this read's result.
		result = null;
		new SwipeCardTask(RuntimeEnvironment.getApplication(), 0, new MfSwipeListener() {
			public void onSwipeResult(boolean isOk, int resultCode, int errorCode, Object obj) {
				result = new Object[] { isOk, resultCode, errorCode, obj };
			}

			public void onPinStart() {
			}

			public void onCardStart() {
			}

			public void onInfoStart() {
			}

			public void onPinResult(boolean isOk, int errorCode, Object obj) {
			}
		}).execute("12.50");
		// Polls for up to 20 s, running the main looper on each turn so callbacks posted to it are
		// delivered.
		for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (Hashtable<?, ?>) result[3];
	}
}
