package apps.utils;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypty {
	private static final String TAG = "AESEncrypty";
	private byte[] key;

	public AESEncrypty(String keyHex) {
		key = hexToBytes(keyHex);
	}

	/** AES of the text under the key, as hex; null when the key is not valid hex. */
	public String encrypt(String text) {
		if (key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return NumberUtils.bytes2HexString(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e(TAG, "encrypt failed: " + e);
			return null;
		}
	}

	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
