package com.valvitix.pos.bundle.utils;

import com.valvitix.pos.bundle.util.HexUtil;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of card numbers and PINs before they are sent. The first eight bytes
 * of the key are used; the result is upper-case hex.
 */
public final class CryptoUtils {
    public static String encrypt(String data, String key) throws Exception {
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes()));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return HexUtil.toHex(cipher.doFinal(data.getBytes()));
    }
}
