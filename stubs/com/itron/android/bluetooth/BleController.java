package com.itron.android.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the itron BLE card-reader SDK's controller (a device is not rebuilt here). The
 * reader in range and the card on it come from the run, as system properties read at each call:
 * {@code itron.reader} (the reader's name, default AC00000001), {@code itron.renewKey}
 * ({@code fail}: the reader refuses the new key), {@code itron.card} ({@code magnetic}, the
 * default, or {@code chip}; anything else: no card), {@code itron.pan}, {@code itron.expiry}
 * (YYMM), {@code itron.serviceCode}, {@code itron.panSequence} (chip). The default card is one
 * the gateway stand-in's banks know (stubs/gateway/banks.json, PIN 123456).
 *
 * <p>The search answers on the main thread; open, key renewal and card reading block and
 * answer with their result, so a caller runs them off the main thread as it would with a device.
 */
public class BleController {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> DEFAULTS = Map.of("itron.reader", "AC00000001", "itron.card", "magnetic",
            "itron.pan", "6222021234567890128", "itron.expiry", "3012", "itron.serviceCode", "101");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceSearchListener listener;
    private volatile String openIdentifier;
    private volatile boolean keyRenewed;

    public BleController(Context context) {
    }

    /** Reports the reader in range, then the end of the search. */
    public void searchDevices(DeviceSearchListener listener) {
        this.listener = listener;
        String name = setting("itron.reader");
        DeviceInfo found = new DeviceInfo(name, identifier(name));
        handler.post(() -> listener.discoverOneDevice(found));
        handler.post(listener::discoverComplete);
    }

    /** Drops the search's answers not yet given. */
    public void stopSearch() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Returns 0 once the reader is open, -1 when no reader with that identifier is in range. */
    public int openDevice(String identifier) {
        if (!identifier(setting("itron.reader")).equals(identifier)) {
            return -1;
        }
        openIdentifier = identifier;
        keyRenewed = false;
        return 0;
    }

    public boolean isConnected() {
        return openIdentifier != null;
    }

    /** Loads a new working key into the open reader: 0, or -1 with no reader open or the key refused. */
    public int renewKey() {
        if (!isConnected() || "fail".equals(setting("itron.renewKey"))) {
            return -1;
        }
        keyRenewed = true;
        return 0;
    }

    /**
     * Reads the card for an amount (yuan, may be empty) and a trade code ("00" sale, "31" balance,
     * "21" verify), or returns null with no reader open, no renewed key or no card.
     */
    public CardInfo readCard(String amount, String tradeCode) {
        String card = setting("itron.card");
        if (!isConnected() || !keyRenewed || !("magnetic".equals(card) || "chip".equals(card))) {
            return null;
        }
        CardInfo info = new CardInfo();
        info.pan = setting("itron.pan");
        String expiry = setting("itron.expiry");
        info.track2 = info.pan + "=" + expiry + setting("itron.serviceCode");
        info.random = hex(8);
        info.panSequence = "";
        info.icData = "";
        info.expiryDate = expiry;
        if ("chip".equals(card)) {
            YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2, 4)));
            info.cardType = 1;
            info.expiryDate = expiry + month.lengthOfMonth();
            info.panSequence = System.getProperty("itron.panSequence", "");
            StringBuilder tlv = new StringBuilder();
            tlv.append(tlv("5A", even(info.pan)));
            tlv.append(tlv("5F24", info.expiryDate));
            tlv.append(tlv("5F34", info.panSequence.length() < 2 ? "" : info.panSequence.substring(info.panSequence.length() - 2)));
            tlv.append(tlv("57", even(info.track2.replace('=', 'D'))));
            if (amount != null && !amount.isEmpty()) {
                tlv.append(tlv("9F02", String.format("%012d", new BigDecimal(amount).movePointRight(2).longValue())));
            }
            tlv.append(tlv("9C", tradeCode));
            tlv.append(tlv("9A", new SimpleDateFormat("yyMMdd").format(new Date())));
            tlv.append(tlv("9F37", hex(4)));
            info.icData = tlv.toString();
        }
        return info;
    }

    /** Closes the open reader; the last search's listener hears of it. */
    public void closeDevice() {
        if (openIdentifier != null) {
            openIdentifier = null;
            keyRenewed = false;
            DeviceSearchListener last = listener;
            if (last != null) {
                handler.post(last::disConnected);
            }
        }
    }

    public void release() {
        closeDevice();
        listener = null;
    }

    private static String setting(String key) {
        return System.getProperty(key, DEFAULTS.get(key));
    }

    /** A reader's address, the same for the same name. */
    private static String identifier(String name) {
        int hash = name.hashCode();
        return String.format("02:%02X:%02X:%02X:%02X:00", hash >>> 24, (hash >> 16) & 0xFF, (hash >> 8) & 0xFF, hash & 0xFF);
    }

    private static String tlv(String tag, String value) {
        return value == null || value.isEmpty() ? "" : tag + String.format("%02X", value.length() / 2) + value;
    }

    private static String even(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
