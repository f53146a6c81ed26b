/*
 * Base fragment for screens that drive a card reader through EmvSwipeController: it implements the
 * listener's callbacks with empty or minimal bodies so subclasses override only the events they
 * need. The swipeController field is not created here; subclasses assign it, and onDestroy stops
 * its audio, resets it and clears it. onReturnDeviceInfo is the only callback with its own effect,
 * printing the reported csn to standard output.
 */
package com.valvitix.pos.bundle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BaseSwiperControllerFragment extends BaseFragment implements
		EmvSwipeController.EmvSwipeControllerListener {
	protected EmvSwipeController swipeController;
	/**
	 * Starts false; no code in this class writes it afterwards.
	 */
	protected boolean swiperConnected = false;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);


	}

	/**
	 * Static with empty bodies: a subclass declaring the same methods hides rather than overrides
	 * them, and HeadsetPlugReceiver still calls these.
	 */
	public static void onHeadsetPlugged() {
		
	}

	public static void onHeadsetUnplugged() {
		
	}

	/**
	 * Inner, non-static receiver, so creating one needs an enclosing fragment instance; its
	 * fragment field is not assigned in this class.
	 */
	public class HeadsetPlugReceiver extends BroadcastReceiver {
		BaseSwiperControllerFragment fragment;

		@Override
		public void onReceive(Context context, Intent intent) {

			// A state extra of 0 calls onHeadsetUnplugged and 1 calls onHeadsetPlugged; any other
			// value, or no extra, does nothing. For example, state 1 fails the first test and
			// matches the second.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					onHeadsetUnplugged();
				} else if (intent.getIntExtra("state", 0) == 1) {
					onHeadsetPlugged();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stops audio before resetting, and nulls the field so a repeated onDestroy skips this
		// block; all of it runs before super.onDestroy.
		if (swipeController != null) {
			swipeController.stopAudio();
			swipeController.resetEmvSwipeController();
			swipeController = null;
		}
		super.onDestroy();
	}

	/**
	 * Every callback from here down, other than onReturnDeviceInfo and onError, is an empty
	 * default that a subclass overrides to react to the event.
	 */
	@Override
	public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult,
			Hashtable<String, String> decodeData) {
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		// deviceInfoData must not be null; a missing csn key makes get return null and the line
		// prints "null".
		String csn=deviceInfoData.get("csn");
		System.out.println("BBPOS 返回 Sn号 ="+csn);
		
	}

	@Override
	public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {

	}

	@Override
	public void onAutoConfigProgressUpdate(double percentage) {

	}

	@Override
	public void onAutoConfigCompleted(boolean isDefaultSettings,
			String deviceKsn) {

	}

	@Override
	public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {

	}

	@Override
	public void onBatchDataDetected() {

	}

	@Override
	public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {

	}

	@Override
	public void onDevicePlugged() {

	}

	@Override
	public void onDeviceHere(boolean isHere) {

	}

	@Override
	public void onDeviceUnplugged() {

	}

	@Override
	public void onError(EmvSwipeController.Error errorState, String errorMessage) {
		// Whether or not the fragment is attached, the method returns without acting.
		if (getActivity() == null) {
			
		}
		
	}

	@Override
	public void onNoDeviceDetected() {

	}

	@Override
	public void onPowerDown() {

	}

	@Override
	public void onRequestAdviceProcess(String issuerResponse) {

	}

	@Override
	public void onRequestCheckServerConnectivity() {

	}

	@Override
	public void onRequestClearDisplay() {

	}

	@Override
	public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {

	}

	@Override
	public void onRequestFinalConfirm() {

	}

	@Override
	public void onRequestOnlineProcess(String tlv) {

	}

	@Override
	public void onRequestPinEntry() {

	}

	@Override
	public void onRequestReferProcess(String issuerResponse) {

	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {

	}

	@Override
	public void onRequestSetAmount() {

	}

	@Override
	public void onRequestTerminalTime() {

	}

	@Override
	public void onRequestVerifyID(String reason) {

	}

	@Override
	public void onReturnApduResult(boolean decodeSuccess,
			String apduResponseData, int apduResponseLength) {

	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String emvData) {

	}

	@Override
	public void onReturnNfcDataResult(
			EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String nfcData,
			int nfcDataLength) {

	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {

	}

	@Override
	public void onReturnPowerOffNfcResult(boolean isSuccess) {

	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String atr,
			String atrLength, int status) {

	}

	@Override
	public void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength) {

	}

	@Override
	public void onReturnReadTerminalSettingResult(
			EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String data) {

	}

	@Override
	public void onReturnReversalData(String tlv) {

	}

	@Override
	public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult,
			String emvCardDataString) {

	}

	/**
	 * One-argument form; a two-argument form near the end also takes a Hashtable, and a subclass
	 * must override whichever form the controller calls.
	 */
	@Override
	public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {

	}

	@Override
	public void onReturnUpdateTerminalSettingResult(
			EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {

	}

	@Override
	public void onReturnViposBatchExchangeApduResult(
			Hashtable<Integer, String> batchData) {

	}

	@Override
	public void onReversalDataDetected() {

	}

	@Override
	public void onReturnCAPKDetail(CAPK capkFromRid) {

	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean arg0,
			String arg1) {
	}

	@Override
	public void onReturnCAPKList(List<CAPK> capkList) {
	
	}

	@Override
	public void onReturnCAPKLocation(String arg0) {

	}

	@Override
	public void onReturnCancelCheckCardResult(boolean arg0) {

	}

	@Override
	public void onReturnEmvCardBalance(boolean arg0, String arg1) {

	}

	@Override
	public void onReturnEmvCardNumber(String arg0) {

	}

	@Override
	public void onReturnEmvLoadLog(String[] arg0) {

	}

	@Override
	public void onReturnEmvReport(String arg0) {

	}

	@Override
	public void onReturnEmvReportList(
			Hashtable<String, String> arg0) {

	}

	@Override
	public void onReturnEmvTransactionLog(String[] arg0) {

	}

	@Override
	public void onReturnEncryptDataResult(boolean arg0,
			Hashtable<String, String> arg1) {

	}

	@Override
	public void onReturnEncryptPinResult(
			Hashtable<String, String> arg0) {

	}

	@Override
	public void onReturnKsn(Hashtable<String, String> arg0) {

	}

	@Override
	public void onReturnTransactionResult(EmvSwipeController.TransactionResult arg0,
			Hashtable<String, String> arg1) {

	}

	@Override
	public void onReturnTransactionLog(String arg0) {

	}

	@Override
	public void onReturnUpdateCAPKResult(boolean arg0) {

	}

	@Override
	public void onReturnViposExchangeApduResult(String arg0) {

	}

	@Override
	public void onReturnBatchData(String arg0) {

	}

}
