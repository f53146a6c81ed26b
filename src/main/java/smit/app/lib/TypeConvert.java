package smit.app.lib;

import com.valvitix.pos.bundle.util.HexUtil;

/**
 * Byte and number conversions of the SMIT protocol; multi-byte numbers are big-endian.
 */
public final class TypeConvert
{
	//big-endian bytes as a number: {0x01, 0x02} is 258
	public static int bytesToInt(byte[] bytes)
	{
		int value = 0;
		for (byte b : bytes)
			value = (value << 8) | (b & 0xff);
		return value;
	}

	//upper-case hex without separators: {0x0A, 0xFF} is "0AFF"
	public static String bytesToHexString(byte[] bytes)
	{
		return HexUtil.toHex(bytes);
	}

	//the unsigned value 0..255
	public static int byteToInt(byte b)
	{
		return b & 0xff;
	}

	public static byte intToByte(int value)
	{
		return (byte) value;
	}
}
