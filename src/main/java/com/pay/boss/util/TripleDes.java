package com.pay.boss.util;

import com.valvitix.pos.bundle.util.DesEncryptor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES in ECB mode. The byte forms take a 24-byte key and data in whole 8-byte blocks, unpadded;
 * the text form is DesEncryptor's (PKCS5 padding). The int argument is unused, as in
 * DesEncryptor.
 */
public class TripleDes {
	private static TripleDes instance = null;

	private TripleDes() {
	}

	public static TripleDes getInstance() {
		if (instance == null)
			instance = new TripleDes();
		return instance;
	}

	public static byte[] encryptEBC(byte[] key, byte[] data, int mode) {
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decryptEBC(byte[] key, byte[] data, int mode) {
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	public static byte[] encryptEBC(String key, String text, int mode) {
		return DesEncryptor.getInstance().encrypt(key, text, mode);
	}

	private static byte[] run(int cipherMode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(cipherMode, new SecretKeySpec(key, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
