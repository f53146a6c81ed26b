package gateway;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The banks behind the gateway stand-in, from stubs/gateway/banks.json (-Dgateway.banks=FILE): the
 * card number prefixes with their bank and card type, the bank branches, and the banks' cards with
 * their holder (name, ID number, phone), PIN and balance. Card numbers and PINs arrive DES-encrypted
 * under one of the app's keys, or plain, a PIN also as a clear PIN block; a card read from a chip arrives masked.
 */
public final class Banks {

	/** A card number prefix: its bank and card type. */
	public static final class Bin {
		public String bin, bank, bankCode, type;
	}

	/** A bank card as its bank knows it. */
	public static final class Card {
		public String pan, pin, name, idCard, phone;
		public BigDecimal balance;
	}

	/** The keys the app encrypts card numbers and PINs with (PasswordInputFragment, MainBBposUtils, ResultFragment, BankCardAddFragment). */
	private static final String[] KEYS = { "25200003", "YOUR_CARD_KEY", "YOUR_ENCRYPTION_KEY", "CARD_KEY" };

	static final List<Bin> bins = new ArrayList<Bin>();
	/** Each branch: bank (code), city (code), name and code (its allied bank code). */
	static final List<JSONObject> branches = new ArrayList<JSONObject>();
	public static final Map<String, Card> cards = new LinkedHashMap<String, Card>();

	static {
		String file = System.getProperty("gateway.banks", "stubs/gateway/banks.json");
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			JSONArray list = data.getJSONArray("bins");
			for (int i = 0; i < list.length(); i++) {
				Bin bin = new Bin();
				bin.bin = list.getJSONObject(i).getString("bin");
				bin.bank = list.getJSONObject(i).getString("bank");
				bin.bankCode = list.getJSONObject(i).getString("bankCode");
				bin.type = list.getJSONObject(i).getString("type");
				bins.add(bin);
			}
			list = data.getJSONArray("branches");
			for (int i = 0; i < list.length(); i++) {
				branches.add(list.getJSONObject(i));
			}
			list = data.getJSONArray("cards");
			for (int i = 0; i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				Card card = new Card();
				card.pan = c.getString("pan");
				card.pin = c.getString("pin");
				card.balance = new BigDecimal(c.getString("balance"));
				card.name = c.getString("name");
				card.idCard = c.getString("idCard");
				card.phone = c.getString("phone");
				cards.put(card.pan, card);
			}
		} catch (Exception e) {
			throw new IllegalStateException("gateway banks " + file, e);
		}
	}

	/** The card of this number; a masked number (digits kept at both ends) matches by its digits. */
	static Card card(String pan) {
		for (Card card : cards.values()) {
			if (pan != null && card.pan.length() == pan.length() && card.pan.matches(pan.replace("*", "\\d"))) {
				return card;
			}
		}
		return null;
	}

	/** The prefix of this card number (a masked one through its card), or null. */
	static Bin bin(String pan) {
		Card card = card(pan);
		for (Bin bin : bins) {
			if (pan != null && (card != null ? card.pan : pan).startsWith(bin.bin)) {
				return bin;
			}
		}
		return null;
	}

	/** Whether a branch has this allied bank code. */
	static boolean isBranch(String code) {
		return branches.stream().anyMatch(branch -> branch.optString("code").equals(code));
	}

	/** A card number, PIN or PIN block as sent, decrypted if it came encrypted; null if no key gives one. */
	static String plain(String value) {
		if (value.matches("[0-9*]+")) {
			return value;
		}
		for (String key : KEYS) {
			try {
				Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())));
				String text = new String(cipher.doFinal(HexFormat.of().parseHex(value)), StandardCharsets.UTF_8);
				if (text.matches("[0-9A-Fa-f*]+")) {
					return text;
				}
			} catch (Exception e) {
				// not hex, or not this key
			}
		}
		return null;
	}

	/**
	 * The PIN in an ISO 9564 format 0 block sent in the clear (the SMIT reader holds no PIN key) for this
	 * card number: the block XOR the card number's 12 digits before the check digit; null if it holds none.
	 */
	static String pinBlock(String block, String pan) {
		if (block == null || !block.matches("[0-9A-Fa-f]{16}")) {
			return null;
		}
		String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1), field = "";
		for (int i = 0; i < 16; i++) {
			field += Integer.toHexString(Character.digit(block.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16));
		}
		int length = Character.digit(field.charAt(1), 16);
		return field.matches("0[4-9a-c]\\d+f+") && field.indexOf('f') == length + 2 ? field.substring(2, length + 2) : null;
	}

	/** 16 to 19 digits passing the Luhn check. */
	static boolean isCardNumber(String pan) {
		if (!pan.matches("\\d{16,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int digit = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : digit * 2 - (digit > 4 ? 9 : 0);
		}
		return sum % 10 == 0;
	}

	static String mask(String pan) {
		return pan == null ? "" : pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}
}
