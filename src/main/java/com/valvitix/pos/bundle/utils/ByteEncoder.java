package com.valvitix.pos.bundle.utils;

import android.util.Base64;

/**
 * Base64 text of a byte array. A null array, as DesEncryptor returns for a key it cannot use,
 * gives an empty result.
 */
public final class ByteEncoder {
    public static byte[] encode(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
