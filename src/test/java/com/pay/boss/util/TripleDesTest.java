package com.pay.boss.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TripleDesTest {
	@Test
	public void bytesGoThroughUnpaddedEcb() {
		// the three-key example of NIST SP 800-67
		byte[] key = Utils.hex2byte("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123".getBytes());
		byte[] cipher = TripleDes.encryptEBC(key, "The qufck brown fox jump".getBytes(), 0);
		assertEquals("A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900", Utils.byte2hex(cipher));
		assertEquals("The qufck brown fox jump", new String(TripleDes.decryptEBC(key, cipher, 0)));
	}

	@Test
	public void textIsPaddedLikeDesEncryptor() {
		String key = "YOUR_TRIPLE_DES_KEY_HERE";
		byte[] cipher = TripleDes.encryptEBC(key, "{\"a\":1}", 0);
		assertEquals("{\"a\":1}\u0001", new String(TripleDes.decryptEBC(key.getBytes(), cipher, 0)));
	}
}
