package device.reader;

/**
 * Converts between bytes and hex text, two lower-case digits a byte.
 */
final class HexUtil {

	static final String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The shift keeps the sign, so the mask is needed: byte -1 gives "ff".
			hex.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
		}
		return hex.toString();
	}

	static final byte[] toBytes(String hex) {
		// An odd length drops the last digit.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
