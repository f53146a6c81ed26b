/*
 * Drives SmitPosController against an installed SmitReader that answers each request type with
 * queued statuses, and checks the requests sent, the toasts shown and what reaches the pay screen.
 * setUp gives the controller a plain activity, a 5000 trade amount, a 12.50 payment in its extras,
 * the static text view it writes to, and a handler that records each pay-screen message code in
 * payScreen. tearDown clears those statics and the card mode. The first test follows failed reads
 * until the chip and PIN reach signature; the second checks which errors end the trade.
 */
package com.valvitix.pos.bundle.utils;

import static com.valvitix.pos.bundle.SmitReader.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.valvitix.pos.bundle.MyApplication;
import com.valvitix.pos.bundle.SmitReader;
import com.valvitix.pos.bundle.ui.pay.BluetoothFragment;
import com.valvitix.pos.bundle.ui.pay.PayActivity;
import com.valvitix.pos.bundle.ui.pay.SignatureActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What SmitPosController does with each status the SMIT reader answers a card or PIN read with. */
@RunWith(RobolectricTestRunner.class)
public class SmitPosControllerTest {
	private final List<Integer> payScreen = new ArrayList<Integer>();
	private SmitReader reader;
	private SmitPosController controller;
	private Activity activity;

	@Before
	public void setUp() {
		reader = SmitReader.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		((MyApplication) activity.getApplication()).setTradeAmount("5000");
		BluetoothFragment.textSheBei = new TextView(activity);
		// Records only the message code of each message sent to the pay screen.
		PayActivity.handler = new Handler(Looper.getMainLooper(), msg -> payScreen.add(msg.what));
		controller = new SmitPosController(activity);
		Bundle extras = new Bundle();
		extras.putString("consume_amount", "12.50");
		extras.putString("consume_product_name", "goods");
		controller.setExtras(extras);
	}

	@After
	public void tearDown() {
		System.clearProperty("smit.card");
		BluetoothFragment.textSheBei = null;
		PayActivity.handler = null;
	}

	@Test
	public void aSwipedChipCardABadSwipeAndAnUnreadChipReadAgainTillTheChipAndPinGoToSignature() throws Exception {
		System.setProperty("smit.card", "chip");
		// Queued answers are used in turn by the next request of that type: two for 4005 and one
		// for 4007. Later requests answer normally, with a chip card as smit.card sets.
		reader.answer(0x4005, "58").answer(0x4005, "93").answer(0x4007, "91");
		controller.startScan("041100000001-GW", 0); // the reader's name is the first 12 characters
		await(() -> !payScreen.isEmpty());

		// Each failed status makes the controller read again. After connecting, 4005 fails twice,
		// a third 4005 finds the chip, 4007 fails, and one more 4005 and 4007 succeed.
		assertEquals(List.of("4001", "4003", "4004", "4005", "4005", "4005", "4007", "4005", "4007"), types());
		// The fourth request, the first 4005, carries the amount 12.50 and trade type 1.
		assertTrue(reader.messages().get(3).endsWith("{\"amount\":12.5,\"trade_type\":1}"));
		assertTrue(ShadowToast.showedToast("请插入IC卡交易"));
		assertTrue(ShadowToast.showedToast("读卡失败，请重新刷卡"));
		assertTrue(ShadowToast.showedToast("读IC卡失败，请重新刷卡"));
		// The signature screen was started with the card, the chip card type, the PIN block and
		// the amount.
		Intent signature = started(SignatureActivity.class);
		assertEquals("6222021234567890128", signature.getStringExtra("pan"));
		assertEquals(1, signature.getIntExtra("type_card", -1));
		assertEquals("06122662A9876FED", signature.getStringExtra("pin")); // PIN 123456, ISO format 0 in the clear
		assertEquals("12.5", signature.getStringExtra("amount"));
		// The pay screen got just one message, with code 0.
		assertEquals(List.of(0), payScreen);
	}

	@Test
	public void lowBatteryTimeoutAndCancelEndTheReadButAPinTimeoutOnlySaysSo() throws Exception {
		// Queued for 4005 are 5A, 92 and 99, one for each read below, and 92 is queued for the PIN
		// request 4006.
		reader.answer(0x4005, "5A").answer(0x4005, "92").answer(0x4005, "99").answer(0x4006, "92");
		controller.startScan("041100000001", 0);
		await(() -> ShadowToast.showedToast("电池电量过低，无法进行交易"));
		// Each new transaction takes the next 4005 answer and ends with its toast.
		for (String toast : new String[] { "读卡超时,交易取消", "读卡时取消交易" }) {
			controller.startTransaction(12.5, 0, "goods");
			await(() -> ShadowToast.showedToast(toast));
		}
		// Each of the three ended reads sent code 0 to the pay screen.
		assertEquals(List.of(0, 0, 0), payScreen);

		controller.startTransaction(12.5, 0, "goods");
		await(() -> ShadowToast.showedToast("读密码超时,交易取消"));
		// The PIN timeout shows a toast but sends nothing to the pay screen.
		assertEquals(List.of(0, 0, 0), payScreen);

		controller.smit.exec(0x400B, null); // cancel, as the swipe screen sends it: the reader's reply ends the trade
		await(() -> ShadowToast.showedToast("取消交易"));
		// The cancel's reply adds a fourth code 0, and the last request sent was 400B.
		assertEquals(List.of(0, 0, 0, 0), payScreen);
		assertEquals("400B", reader.messages().get(reader.messages().size() - 1));
	}

	private List<String> types() {
		List<String> types = new ArrayList<String>();
		for (String message : reader.messages()) {
			// The first four characters of each message are its request type.
			types.add(message.substring(0, 4));
		}
		return types;
	}

	/** The start of this activity, after the pay screen's. */
	private Intent started(Class<?> type) {
		// Each intent is put at the front, so the list runs opposite to the order
		// getNextStartedActivity returns them. The list must hold exactly the pay screen and then
		// the requested type, and the intent of that type is returned.
		List<String> started = new ArrayList<String>();
		Intent intent, found = null;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			started.add(0, intent.getComponent().getShortClassName());
			found = intent.getComponent().getClassName().equals(type.getName()) ? intent : found;
		}
		assertEquals(List.of(".ui.pay.PayActivity", ".ui.pay." + type.getSimpleName()), started);
		return found;
	}
}
