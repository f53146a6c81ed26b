/*
 * Turns a byte array into upper-case hex text, two digits per byte with no separators; an empty
 * array gives "".
 */
package com.valvitix.pos.bundle.util;

public final class HexUtil {
    public static String toHex(byte[] bytes) {
        String retString = "";
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 gives "ff". A one-digit
            // value gets a leading zero, so 10 gives "0a", which ends up as "0A".
            String hexString = Integer.toHexString(0xFF & bytes[i]);
            if (hexString.length() == 1) {
                retString = retString + '0' + hexString;
            } else {
                retString = retString + hexString;
            }
            if (i < bytes.length - 1) {
                retString = retString + "";
            }
        }
        return retString.toUpperCase();
    }
}
