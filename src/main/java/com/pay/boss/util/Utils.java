/*
 * Hex-string helpers plus a self-check in main. xorHex XORs two hex strings digit by digit.
 * hex2byte turns ASCII hex digits into raw bytes, and byte2hex turns bytes back into uppercase
 * two-digit hex. main runs them in sequence. It XORs a hex key with a mask and checks the result.
 * It then appends that result to the key, encrypts a hex block with TripleDes and compares the hex
 * output. If that matches, it decrypts a second block with another key and strips every F digit
 * from the result.
 */
package com.pay.boss.util;

/**
 * 其他工具类；
 * 
 */
public class Utils {
	public static void main(String args[]) {
		String secretKey = "17aa1e5c19422f9f";
		String random = "FFFFFFFFFFFFFFFF";

		// Both strings are 16 hex digits, so validate is also 16 digits, and appending it below
		// makes a 32-digit key that hex2byte turns into 16 bytes.
		String validate = Utils.xorHex(secretKey, random);
		// On a mismatch only the message is printed and no encryption runs.
		if (!(validate.equalsIgnoreCase("E8E3E17B22EFEA04"))) {
			System.out.println("\ufffd\ufffd\u05a4\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
		} else {
			secretKey += validate;
			// 3des 加密
			TripleDes.getInstance();
			String content = "020000000000000000000000000000020200000000000000";
			// The content string has 48 hex digits, so src is 24 bytes.
			byte src[] = hex2byte(content.getBytes());
			byte key[] = hex2byte(secretKey.getBytes());
			byte dest[] = TripleDes.encryptEBC(src, key, 0);
			String retval = byte2hex(dest);
			System.out.println("\ufffd\ufffd\u0275\u0139\ufffd\ufffd\ufffd\ufffd\ufffd\u053f = " + retval);

			// 如果加密值为 219FA3F25B881A9E7470BF1C7FF245E3
			if (retval.equalsIgnoreCase("219FA3F25B881A9E7470BF1C7FF245E3")) {
				// 3des 解密
				String data = "219FA3F25B881A9E7470BF1C7FF245E3219FA3F25B881A9E";
				// The 48-digit data string becomes 24 bytes, and the 48-digit operatePwd below
				// becomes a 24-byte key.
				byte jmw[] = hex2byte(data.getBytes());
				String operatePwd = "c08cf41a2d31f655fc65fa400ba3b0c906aa4fa917959a57";
				key = hex2byte(operatePwd.getBytes());
				byte zip[] = TripleDes.decryptEBC(jmw, key, 0);
				String srcstr = byte2hex(zip);
				// byte2hex always returns uppercase, so this removes every F digit, not only
				// trailing ones.
				srcstr = srcstr.replace("F", "");
				System.out.println("\u0225\ufffd\ufffdF\ufffd\ufffd\ufffd\ufffd\ufffd\u02b5\ufffd\u0175\ufffd2\ufffd\ufffd\u03e2 = " + srcstr);
			}
		}
	}

	/**
	 * The length comes from a, so b must be at least as long or charAt throws
	 * StringIndexOutOfBoundsException. Example: xorHex("A5", "FF") gives 10^15 = 5 and 5^15 = 10,
	 * which is "5A". Case is ignored on input and the output is uppercase.
	 */
	public static String xorHex(String a, String b) {
		StringBuilder sb = new StringBuilder("");
		// 异或运算，长度以 a 为准
		int len = a.length();
		int num = 0;

		for (int i = 0; i < len; i++) {
			// 先将字符转成二进制
			num = (fromHex(a.charAt(i)) ^ fromHex(b.charAt(i)));
			// 再转换成十六进制，并添加到密钥数据之后
			sb.append(toHex(num));
		}

		// 返回验证数据
		return sb.toString();
	}

	/**
	 * Maps one hex digit of either case to 0..15, for example '7' to 7 and 'c' or 'C' to 12. Any
	 * other character throws IllegalArgumentException.
	 */
	private static int fromHex(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		throw new IllegalArgumentException();
	}

	private static char toHex(int nybble) {
		// A XOR of two values in 0..15 stays in 0..15, so calls from xorHex never reach this
		// throw.
		if (nybble < 0 || nybble > 15) {
			throw new IllegalArgumentException();
		}
		return "0123456789ABCDEF".charAt(nybble);
	}

	/**
	 * Each byte becomes exactly two digits, so the output is twice the input length, and an empty
	 * array gives "".
	 */
	public static String byte2hex(byte[] bytes) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < bytes.length; n++) {
			// Masking makes the byte unsigned, so -1 becomes 255 and gives "ff" rather than a
			// sign-extended value. A one-digit result such as "5" is padded to "05" below.
			stmp = Integer.toHexString(bytes[n] & 0xff);// 与 0xff 取低八位
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
			if (n < bytes.length - 1) {
				hs = hs;
			}
		}
		return hs.toUpperCase();
	}

	/**
	 * 字符串转化为字节 如字符串"ab"编码表示为 ascii 为 0x61 和0x62
	 * 
	 * @param bytes
	 *            编码的16进制字符串的字节形式，如 9A 存储为byte 的为 0x39 0x41
	 * @return 返回原字符串如 变换为0x9A 输出
	 */
	public static byte[] hex2byte(byte[] bytes) {
		// An odd length throws before any conversion. A non-hex pair throws NumberFormatException
		// from parseInt.
		int len = bytes.length;
		if ((len % 2) != 0) {
			throw new IllegalArgumentException("\ufffd\ufffd\ufffd\u0232\ufffd\ufffd\ufffd\u017c\ufffd\ufffd");
		}
		byte des[] = new byte[len / 2];
		String temp = "";
		for (int i = 0; i < len; i += 2) {
			temp = new String(bytes, i, 2);// 取2字节组成字符串转换为字节比如字符串"9A" -》->0x9A
			// parseInt yields 0..255, and the cast keeps the low eight bits, so "FF" is stored as
			// byte -1.
			des[i / 2] = (byte) Integer.parseInt(temp, 16);
		}
		return des;
	}
}
