package apps.utils;

public class NumberUtils {

	/** Four bytes, highest first. */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16),
				(byte) (value >> 8), (byte) value };
	}

	/** Reads four bytes, lowest first. */
	public static int byteReverseToInt(byte[] b) {
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16)
				| ((b[3] & 0xFF) << 24);
	}

	public static String bytes2HexString(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	public static String binaryToHexString(byte[] b) {
		return bytes2HexString(b);
	}
}
