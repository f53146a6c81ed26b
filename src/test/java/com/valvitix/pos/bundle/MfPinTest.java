package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mf.mpos.MfReader;
import com.mf.mpos.pub.Controler;
import com.valvitix.pos.bundle.ui.home.ChooseDeviceFragment;
import com.valvitix.pos.bundle.ui.home.HomePageActivity;
import com.valvitix.pos.bundle.ui.trade.TradeActivity;

import gateway.Gateway;
import gateway.PayActions;
import gateway.Store;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * PIN entry on the MF reader during a payment: the reader is chosen on the quick-pay screen, third in
 * the device list (DeviceSelectListener keeps the place as the device type, 2) and from the paired
 * devices (BondedDeviceListener keeps its address); it reads the card and takes the PIN. The JHL M60 choice
 * lists the paired reader to bind.
 */
@RunWith(RobolectricTestRunner.class)
public class MfPinTest {
	static final String MF = "35000000000000001";
	/** PIN 123456 for card 6222021234567890128 in an ISO 9564 format 0 block. */
	static final String PIN_BLOCK = "06122662A9876FED";
	private final Store.Account account = Gateway.start().store.accounts.get(CardPayTest.PHONE);
	private final BigDecimal balance = account.balance, income = account.merchants.get(0).income;
	private MfReader reader;

	@Before
	public void install() throws Exception {
		HomePageActivity.bbposHelper = null;
		reader = MfReader.install("00:11:22:33:44:77", MF);
		pairTwoBefore();
	}

	/** Pairs two other devices with the phone, before the ones paired already (the start's MF reader). */
	static void pairTwoBefore() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		for (String name : new String[] { "耳机", "音箱" }) {
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:0" + paired.size());
			shadowOf(device).setName(name);
			paired.add(device);
		}
		paired.addAll(adapter.getBondedDevices());
		shadowOf(adapter).setBondedDevices(paired);
	}

	@After
	public void restore() {
		Controler.disconnectPos();
		account.balance = balance;
		account.merchants.get(0).income = income;
		System.clearProperty("mf.card");
		System.clearProperty("mf.pinBlock");
	}

	/** Chooses the merchant (and its rate), keys 12.50 on the quick-pay screen, chooses the MF reader in both lists. */
	private AppDriver pay() {
		AppDriver app = SignInTest.logIn(CardPayTest.PHONE, "123456").waitFor("三好便利店").tap("user_icon").tap("btn_withdrawals_01");
		app.waitFor("终端编号：20100000000001").tap("终端编号：20100000000001").tap("确认").tap("无卡支付");
		for (String key : new String[] { "btn_1", "btn_2", "btn_dot", "btn_5" }) {
			app.tap(key);
		}
		app.tap("iv_device_status").waitFor(MF).tap(MF);
		return app.tap("iv_camera").waitFor(MF).tap(MF);
	}

	/** The commands the reader got, after the password screen asked for the PIN on the reader. */
	private List<String> commands() {
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& "请在蓝牙设备上输入密码".contentEquals(shadowOf((ProgressDialog) dialog).getMessage())));
		return reader.requests.stream().map(frame -> frame.substring(10, 14)).collect(Collectors.toList());
	}

	@Test
	public void thePairedMfReaderTappedInTheM60ListIsBound() throws Exception {
		Store.Merchant unbound = Gateway.start().store.accounts.get("13800138004").merchants.get(0);
		try {
			AppDriver app = SignInTest.logIn("13800138004", "123456").waitFor("孙记面馆");
			((HomePageActivity) app.activity()).showMerchantFragment();
			app.settle(0).tap("card_verify_btn").until(() -> app.activity() instanceof ChooseDeviceFragment).tap("tv_jhl_m60");
			app.waitFor(MF + "\n").tap("device_item_Name").waitFor("绑定成功").tap("sweet_confirm");
			app.until(() -> app.activity() instanceof HomePageActivity).waitFor("孙记面馆\n" + MF);
			assertEquals(MF, unbound.posSn);
		} finally {
			unbound.posSn = "";
			PayActions.boundAt.remove(MF);
		}
	}

	@Test
	public void aChipCardsPinEnteredOnTheReaderEndsItsEmvAndPays() throws Exception {
		System.setProperty("mf.card", "chip");
		System.setProperty("mf.pinBlock", PIN_BLOCK);
		AppDriver app = CardPayTest.sign(pay());
		app.until(() -> app.activity() instanceof TradeActivity);
		List<String> commands = commands();
		assertEquals(Arrays.asList("1C05", "1C04", "8004", "1A21", "1C07"), commands.subList(commands.size() - 5, commands.size()));
		assertTrue(reader.requests.get(commands.size() - 2).contains(MfReader.hex(CardPayTest.PAN.getBytes())));
		assertEquals("交易成功", PayActions.trades.list.get(PayActions.trades.list.size() - 1).status);
		assertTrue(app.screen(), app.screen().contains("12.50"));
	}

	@Test
	public void aPinCancelledOnTheReaderIsToldOf() throws Exception {
		System.setProperty("mf.pinBlock", "");
		AppDriver app = pay().until(() -> ShadowToast.showedToast("密码输入出现异常"));
		List<String> commands = commands();
		assertEquals(Arrays.asList("D122", "1A21"), commands.subList(commands.size() - 2, commands.size()));
		app.until(() -> app.activity() instanceof HomePageActivity);
	}
}
