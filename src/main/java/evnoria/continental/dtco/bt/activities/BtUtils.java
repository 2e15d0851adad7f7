/*
 * Static helpers for timestamps and hex conversion; both timestamp methods use day/month/year with
 * milliseconds, in the default time zone.
 */
package evnoria.continental.dtco.bt.activities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BtUtils {
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


	public static boolean debugEnabled = false;
	
	public static String getTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date());
	}

	public static String formatTimestamp(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);
		return sdf.format(calendar.getTime());
	}

	/**
	 * Each byte becomes two uppercase digits, high nibble first; for example 0xA5 & 0xFF = 165,
	 * giving A then 5. A null array throws inside the try, so an empty string comes back.
	 */
	public static String bytesToHex(byte[] rawData) {
		try {
			char[] hexChars = new char[rawData.length * 2];
			for (int index = 0; index < rawData.length; ++index) {
				// to int
				int rawDataInt = rawData[index] & 0xFF; // 255, max. byte value
				// a byte has two hex digit
				hexChars[index * 2] = HEX_DIGITS[rawDataInt >>> 4]; // high four bits
				hexChars[index * 2 + 1] = HEX_DIGITS[rawDataInt & 0x0F]; // low four bits
			}
			return new String(hexChars);
		} catch (Exception e) {
			return new String("");
		}
	}

	public static void writeLog(String string, String name) {
	}

	/**
	 * Reads two characters per byte; for example "1F" gives (1 << 4) + 15 = 31. Expects an even
	 * length, because an odd one throws on the last pair.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
		}
		return bytes;
	}

}
