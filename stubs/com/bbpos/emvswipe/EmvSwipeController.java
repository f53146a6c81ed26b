/*
 * Simulates the reader as one shared instance that answers every call through a main-thread
 * Handler, so each call returns before its callback runs, and stopAudio or resetEmvSwipeController
 * can drop answers still queued. startAudio starts a plug check that reposts itself and compares
 * each reading with the last one seen. getDeviceInfo, checkCard and startEmv first pass through
 * ready(), which needs audio started and the reader reading as plugged, and otherwise posts
 * onNoDeviceDetected. For a chip card, setAmount stores the amount as 12 digits of cents (12.5
 * becomes 000000001250) and the currency as 4 digits, and sendTerminalTime stores the time.
 * chipCardTlv then reads those fields, together with settings read again at that moment; a field
 * still null leaves its tag out, and a reset clears all three. Settings are looked up afresh on
 * each call, so an edit to the properties file changes later answers without a restart.
 */
package com.bbpos.emvswipe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the BBPOS audio-jack reader SDK's controller (a device is not rebuilt here). It
 * answers the app's calls through the listener, always posted to the main thread, with the card
 * and plug state that the run gives it; the card is not encrypted, as the stand-in holds no keys.
 *
 * <p>Each setting is read at the call from a system property, else from the properties file
 * named by the system property {@code bbpos.properties} (default {@code stubs/bbpos.properties}):
 * {@code bbpos.plugged} (true/false), {@code bbpos.csn}, {@code bbpos.battery} (percent),
 * {@code bbpos.card} ({@code swipe}, {@code chip}, anything else: no card), {@code bbpos.pan},
 * {@code bbpos.expiry} (YYMM), {@code bbpos.serviceCode}, {@code bbpos.holder},
 * {@code bbpos.ksn} (20 hex digits). A card reaches the reader {@link #CARD_DELAY_MS} after
 * {@link #checkCard()}. From {@code startAudio} on, a change of {@code bbpos.plugged} (in the file too)
 * is told as the reader being plugged in or pulled out, checked every {@link #PLUG_CHECK_MS}.
 *
 * <p>Chip card steps: {@code startEmv} asks for the amount, {@code setAmount} for the terminal
 * time, {@code sendTerminalTime} for the PIN, {@code sendPinEntryResult} for the final confirm, and
 * a confirmed {@code sendFinalConfirmResult} hands the card's TLV to {@code onRequestOnlineProcess}.
 * Tags DF01 (KSN) and DF02 (random number of the track data) are this stand-in's own.
 */
public class EmvSwipeController {

    /** How long a person takes to swipe or insert the card once the reader waits for it. */
    public static final long CARD_DELAY_MS = 500;

    /** How often the plug state is looked at once audio is started. */
    public static final long PLUG_CHECK_MS = 500;

    public enum CheckCardMode { SWIPE, INSERT, TAP, SWIPE_OR_INSERT }

    public enum CheckCardResult {
        NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD
    }

    public enum EmvOption { START }

    public enum TransactionType { GOODS }

    public enum AutoConfigError { PHONE_NOT_SUPPORTED, INTERRUPTED }

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR,
        COMM_ERROR
    }

    public enum BatteryStatus {}

    public enum DisplayText {}

    public enum NfcDataExchangeStatus {}

    public enum StartEmvResult {}

    public enum TerminalSettingStatus {}

    public enum TransactionResult {}

    public interface EmvSwipeControllerListener {
        void onWaitingForCard(CheckCardMode checkCardMode);

        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

        void onAutoConfigProgressUpdate(double percentage);

        void onAutoConfigCompleted(boolean isDefaultSettings, String settings);

        void onAutoConfigError(AutoConfigError autoConfigError);

        void onBatchDataDetected();

        void onBatteryLow(BatteryStatus batteryStatus);

        void onDevicePlugged();

        void onDeviceHere(boolean isHere);

        void onDeviceUnplugged();

        void onError(Error errorState, String errorMessage);

        void onNoDeviceDetected();

        void onPowerDown();

        void onRequestAdviceProcess(String issuerResponse);

        void onRequestCheckServerConnectivity();

        void onRequestClearDisplay();

        void onRequestDisplayText(DisplayText displayText);

        void onRequestFinalConfirm();

        void onRequestOnlineProcess(String tlv);

        void onRequestPinEntry();

        void onRequestReferProcess(String issuerResponse);

        void onRequestSelectApplication(ArrayList<String> appList);

        void onRequestSetAmount();

        void onRequestTerminalTime();

        void onRequestVerifyID(String reason);

        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

        void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);

        void onReturnBatchData(String tlv);

        void onReturnCAPKDetail(CAPK capk);

        void onReturnCAPKList(List<CAPK> capkList);

        void onReturnCAPKLocation(String location);

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void onReturnEmvCardBalance(boolean isSuccess, String balance);

        void onReturnEmvCardDataResult(boolean isSuccess, String emvData);

        void onReturnEmvCardNumber(String cardNumber);

        void onReturnEmvLoadLog(String[] log);

        void onReturnEmvReport(String report);

        void onReturnEmvReportList(Hashtable<String, String> reportList);

        void onReturnEmvTransactionLog(String[] log);

        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnEncryptPinResult(Hashtable<String, String> data);

        void onReturnKsn(Hashtable<String, String> ksn);

        void onReturnNfcDataResult(NfcDataExchangeStatus status, String nfcData, int nfcDataLength);

        void onReturnPowerOffIccResult(boolean isSuccess);

        void onReturnPowerOffNfcResult(boolean isSuccess);

        void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrLength, int status);

        void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength);

        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String data);

        void onReturnReversalData(String tlv);

        void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn);

        void onReturnTransactionLog(String log);

        void onReturnTransactionResult(TransactionResult transactionResult);

        void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data);

        void onReturnUpdateCAPKResult(boolean isSuccess);

        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);

        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);

        void onReturnViposExchangeApduResult(String apdu);

        void onReversalDataDetected();

        default void onOnlineProcessDataDetected() {
        }
    }

    private static EmvSwipeController instance;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EmvSwipeControllerListener listener;
    private boolean audioStarted;
    private boolean detectDeviceChange;
    private boolean pluggedSeen;
    private Runnable pendingCard;
    private Runnable pendingAutoConfig;
    private String amountCents;
    private String currencyCode;
    private String terminalTime;

    /** Told to the listener, while device changes are detected, each time the plug state changes. */
    private final Runnable watchPlug = new Runnable() {
        @Override
        public void run() {
            boolean plugged = isPlugged();
            if (detectDeviceChange && plugged != pluggedSeen) {
                if (plugged) {
                    listener.onDevicePlugged();
                } else {
                    listener.onDeviceUnplugged();
                }
            }
            pluggedSeen = plugged;
            handler.postDelayed(this, PLUG_CHECK_MS);
        }
    };

    private EmvSwipeController() {
    }

    /** The one reader there is; a later call hands its answers to the new listener. */
    public static synchronized EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
        if (instance == null) {
            instance = new EmvSwipeController();
        }
        instance.listener = listener;
        return instance;
    }

    public void startAudio() {
        audioStarted = true;
        pluggedSeen = false;
        handler.post(watchPlug);
    }

    public void stopAudio() {
        audioStarted = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void setDetectDeviceChange(boolean detectDeviceChange) {
        this.detectDeviceChange = detectDeviceChange;
    }

    public void resetEmvSwipeController() {
        handler.removeCallbacksAndMessages(null);
        if (audioStarted) {
            handler.postDelayed(watchPlug, PLUG_CHECK_MS);
        }
        amountCents = null;
        currencyCode = null;
        terminalTime = null;
    }

    public void getDeviceInfo() {
        if (!ready()) {
            return;
        }
        Hashtable<String, String> info = new Hashtable<>();
        putIfSet(info, "csn", setting("bbpos.csn"));
        putIfSet(info, "batteryPercentage", setting("bbpos.battery"));
        handler.post(() -> listener.onReturnDeviceInfo(info));
    }

    public void checkCard() {
        if (!ready()) {
            return;
        }
        handler.post(() -> listener.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT));
        String card = setting("bbpos.card");
        if ("swipe".equals(card)) {
            Hashtable<String, String> data = swipedCard();
            pendingCard = () -> listener.onReturnCheckCardResult(CheckCardResult.MCR, data);
        } else if ("chip".equals(card)) {
            pendingCard = () -> listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
        } else {
            return;
        }
        handler.postDelayed(pendingCard, CARD_DELAY_MS);
    }

    public void cancelCheckCard() {
        handler.removeCallbacks(pendingCard);
        handler.post(() -> listener.onReturnCancelCheckCardResult(true));
    }

    public void startEmv(EmvOption emvOption) {
        if (ready()) {
            handler.post(() -> listener.onRequestSetAmount());
        }
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        try {
            amountCents = pad(new BigDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString(), 12);
        } catch (NumberFormatException e) {
            handler.post(() -> listener.onError(Error.INPUT_INVALID_FORMAT, "amount " + amount));
            return;
        }
        this.currencyCode = pad(currencyCode, 4);
        handler.post(() -> listener.onRequestTerminalTime());
    }

    /** Takes the time as yyMMddHHmmss. */
    public void sendTerminalTime(String terminalTime) {
        this.terminalTime = terminalTime;
        handler.post(() -> listener.onRequestPinEntry());
    }

    public void sendPinEntryResult(String pin) {
        handler.post(() -> listener.onRequestFinalConfirm());
    }

    /** A declined confirmation ends the chip card's run here. */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        if (isConfirmed) {
            String tlv = chipCardTlv();
            handler.post(() -> listener.onRequestOnlineProcess(tlv));
        }
    }

    /** The stand-in needs no audio tuning, so auto config ends at once with the default settings. */
    public void startAutoConfig() {
        pendingAutoConfig = () -> {
            listener.onAutoConfigProgressUpdate(100.0);
            listener.onAutoConfigCompleted(true, "");
        };
        handler.post(pendingAutoConfig);
    }

    public void cancelAutoConfig() {
        handler.removeCallbacks(pendingAutoConfig);
        handler.post(() -> listener.onAutoConfigError(AutoConfigError.INTERRUPTED));
    }

    /** Splits a TLV string into tag to value (hex), and adds the names the chip card's data go by. */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> values = new Hashtable<>();
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int start = i;
            boolean more = (hexByte(tlv, i) & 0x1F) == 0x1F;
            i += 2;
            while (more) {
                more = (hexByte(tlv, i) & 0x80) != 0;
                i += 2;
            }
            String tag = tlv.substring(start, i).toUpperCase();
            int length = hexByte(tlv, i);
            i += 2;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = Integer.parseInt(tlv.substring(i, i + 2 * count), 16);
                i += 2 * count;
            }
            values.put(tag, tlv.substring(i, i + 2 * length).toUpperCase());
            i += 2 * length;
        }
        String pan = values.get("5A");
        if (pan != null) {
            values.put("maskedPAN", mask(pan.replace("F", "")));
        }
        putIfSet(values, "onlineMessageKsn", values.get("DF01"));
        putIfSet(values, "encTrack2EqRandomNumber", values.get("DF02"));
        return values;
    }

    private boolean ready() {
        if (audioStarted && isPlugged()) {
            return true;
        }
        handler.post(() -> listener.onNoDeviceDetected());
        return false;
    }

    private static boolean isPlugged() {
        return Boolean.parseBoolean(setting("bbpos.plugged"));
    }

    private static Hashtable<String, String> swipedCard() {
        String pan = setting("bbpos.pan");
        String expiry = setting("bbpos.expiry");
        String serviceCode = setting("bbpos.serviceCode");
        String track2 = pan + "=" + expiry + serviceCode;
        Hashtable<String, String> data = new Hashtable<>();
        putIfSet(data, "PAN", pan);
        putIfSet(data, "maskedPAN", mask(pan));
        putIfSet(data, "expiryDate", expiry);
        putIfSet(data, "serviceCode", serviceCode);
        putIfSet(data, "cardholderName", setting("bbpos.holder"));
        putIfSet(data, "ksn", setting("bbpos.ksn"));
        data.put("encTrack2", hex(track2.getBytes(StandardCharsets.US_ASCII)));
        data.put("track2Length", String.valueOf(track2.length()));
        data.put("randomNumber", randomHex(8));
        return data;
    }

    private String chipCardTlv() {
        String pan = setting("bbpos.pan");
        String expiry = setting("bbpos.expiry");
        YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2, 4)));
        StringBuilder tlv = new StringBuilder();
        tlv.append(tlv("5A", bcd(pan)));
        tlv.append(tlv("5F24", expiry + month.lengthOfMonth()));
        tlv.append(tlv("57", bcd(pan + "D" + expiry + setting("bbpos.serviceCode"))));
        tlv.append(tlv("9F02", amountCents));
        tlv.append(tlv("5F2A", currencyCode));
        tlv.append(tlv("9C", "00"));
        if (terminalTime != null && terminalTime.length() == 12) {
            tlv.append(tlv("9A", terminalTime.substring(0, 6)));
            tlv.append(tlv("9F21", terminalTime.substring(6)));
        }
        tlv.append(tlv("9F37", randomHex(4)));
        tlv.append(tlv("DF01", setting("bbpos.ksn")));
        tlv.append(tlv("DF02", randomHex(8)));
        return tlv.toString();
    }

    private static String tlv(String tag, String value) {
        if (value == null) {
            return "";
        }
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static String bcd(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static String mask(String pan) {
        if (pan == null || pan.length() < 10) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String pad(String digits, int length) {
        StringBuilder padded = new StringBuilder();
        for (int i = digits.length(); i < length; i++) {
            padded.append('0');
        }
        return padded.append(digits).toString();
    }

    private static int hexByte(String hex, int index) {
        return Integer.parseInt(hex.substring(index, index + 2), 16);
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static void putIfSet(Hashtable<String, String> table, String key, String value) {
        if (value != null) {
            table.put(key, value);
        }
    }

    private static String setting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        Properties file = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(System.getProperty("bbpos.properties", "stubs/bbpos.properties")), StandardCharsets.UTF_8)) {
            file.load(in);
        } catch (IOException e) {
            return null;
        }
        return file.getProperty(key);
    }
}
