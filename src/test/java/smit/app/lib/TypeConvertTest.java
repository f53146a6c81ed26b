package smit.app.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TypeConvertTest {
	@Test
	public void numbersAreBigEndianAndBytesUnsigned() {
		assertEquals(4096, TypeConvert.bytesToInt(new byte[] { 0, 0, 0x10, 0 })); // LibSmitApp's frame type
		assertEquals(65534, TypeConvert.bytesToInt(new byte[] { (byte) 0xFF, (byte) 0xFE })); // a length field
		assertEquals(128, TypeConvert.byteToInt((byte) 0x80));
		assertEquals(0x40, TypeConvert.intToByte(0x140));
		// upper case without separators, as FrameParser compares it with the CRC text
		assertEquals("0AFF00", TypeConvert.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF, 0 }));
	}
}
