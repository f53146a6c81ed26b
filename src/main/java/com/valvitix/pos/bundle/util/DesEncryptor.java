/*
 * Encrypts text with triple DES (DESede, ECB mode, PKCS5 padding) through a singleton. The
 * singleton keeps the cipher, the key and the random source in fields between calls.
 */
package com.valvitix.pos.bundle.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class DesEncryptor {
	/**
	 * The key is rebuilt on every call; DESedeKeySpec needs at least 24 key bytes. Output is
	 * padded to a multiple of 8, so 5 bytes of text give 8 bytes and 8 bytes give 16. Returns null
	 * if encryption throws.
	 */
	private byte[] encrypt(byte[] key, byte[] src, int model) {
		byte[] byteResult = null;
		try {
			// 生成一个可信任的随机数源
			random = new SecureRandom();
			DESedeKeySpec deSedeKeySpec = new DESedeKeySpec(key);
			// 创建一个密钥工厂，然后用它把DESedeKeySpec转化成加密
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
			secretKey = keyFactory.generateSecret(deSedeKeySpec);
			// 实例化加密或解密
            if (initFlag == 0) {
                cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// 执行操作
		try {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);
			byteResult = cipher.doFinal(src);

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return byteResult;
	}

	private static DesEncryptor instance = null;
	private int initFlag = 0;
	private Cipher cipher = null;
	private SecretKey secretKey = null;
	private SecureRandom random = null;

	private DesEncryptor() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static DesEncryptor getInstance() {
		if (instance == null)
			instance = new DesEncryptor();

		return instance;
	}

	public final byte[] encrypt(String key, String text, int encryptFlag) {
		// Both the key and the text are turned into bytes with the platform default charset.
		return encrypt(key.getBytes(), text.getBytes(), 0);
	}
}
