/*
 * Static helpers that turn hex-encoded strings into text or binary digits, map two-character hex
 * codes to localized country or region names from the app's string resources, test a mode number
 * and read a stored connection flag. The methods are independent of each other, except that
 * decodeFromOffset6 and decodeFromOffset8 pass each hex pair to hexToText, and isDtcoConnected
 * delegates to Preferences.getBoolean2. No state is kept between calls. Every hex parse uses
 * Integer.parseInt with radix 16, so a non-hex character makes a NumberFormatException.
 */
package de.solraria.util;

import android.content.Context;

import de.solraria.main.activity.R;

/**
 * GLOBAL UTILS CLASS TO BE USED wherever necessary  
 * 
 */
public final class CodeUtils {

	/**
	 * Skips the first 6 characters, turns every following two-digit hex pair into one char, then
	 * left-pads the text with '0' characters up to 17. Example: "000000414243" is length 12, so
	 * the loop runs for i=0 ("41" to 'A') and i=2 ("42" to 'B'), then the final pair "43" adds
	 * 'C'. That gives "ABC", which gets 14 zeros in front.
	 */
	public static String decodePadded(String input) {
		// we initialize string with empty chars
		String dec = "";
		// we try to decode first part
		// first 6 chars are not of interest
		if (input != null) {
			{
				// The bound length-8 makes the loop stop one pair short of the end, because the
				// statement after the loop adds the final pair. Each step reads the pair that
				// starts at i+6.
				for (int i = 0; i < input.length() - 8; i = i + 2) {
					// here we check if this is the last char to decode
					if ((i + 8) == input.length()) {
						// if i is the last index then we will decode only
						// the value of i
						dec += (char) Integer.parseInt(
								input.substring(i + 6), 16);
						continue;
					} else {
						// otherwise we continue to decode string between 2
						// chars
						dec += (char) Integer.parseInt(
								input.substring(i + 6, i + 8), 16);
					}
				}
            /*
			 * decode the last byte of the input and add to output
             */
				dec += (char) Integer.parseInt(input.substring(input.length() - 2), 16);
			}
		}
		// pad with leading zeros to 17 chars
		String pad = "";
		// A null input leaves dec empty, so the result is 17 zeros. Text of 17 chars or more is
		// returned without padding.
		if (dec.length() < 17) {
			for (int v = 17 - dec.length(); v > 0; v--) {
				pad += "0";
			}
		}
		return pad + dec;
	}

	/**
	 * Maps a two-character upper-case hex code to a localized country name: "01" to "33" in
	 * sequence, plus "FD", "FE" and "FF". "00", lower-case forms such as "0a" and any other code
	 * give the noinfo string. A null number throws a NullPointerException at the first equals.
	 */
	public static String getCountryName(String number, Context context) {
		String countryname = null;
		// "00" is tested first but gives the same noinfo string as the final else.
		if (!number.equals("00")) {
			if (number.equals("01")) {
				countryname = context.getString(R.string.austria);
			} else if (number.equals("02")) {
				countryname = context.getString(R.string.albania);
			} else if (number.equals("03")) {
				countryname = context.getString(R.string.andorra);
			} else if (number.equals("04")) {
				countryname = context.getString(R.string.armenia);
			} else if (number.equals("05")) {
				countryname = context.getString(R.string.azerbaijan);
			} else if (number.equals("06")) {
				countryname = context.getString(R.string.belgium);
			} else if (number.equals("07")) {
				countryname = context.getString(R.string.bulgaria);
			} else if (number.equals("08")) {
				countryname = context.getString(R.string.bosniaandherzegovina);
			} else if (number.equals("09")) {
				countryname = context.getString(R.string.belarus);
			} else if (number.equals("0A")) {
				countryname = context.getString(R.string.switzerland);
			} else if (number.equals("0B")) {
				countryname = context.getString(R.string.cyprus);
			} else if (number.equals("0C")) {
				countryname = context.getString(R.string.czechrepublic);
			} else if (number.equals("0D")) {
				countryname = context.getString(R.string.germany);
			} else if (number.equals("0E")) {
				countryname = context.getString(R.string.denmark);
			} else if (number.equals("0F")) {
				countryname = context.getString(R.string.spain);
			} else if (number.equals("10")) {
				countryname = context.getString(R.string.estonia);
			} else if (number.equals("11")) {
				countryname = context.getString(R.string.france);
			} else if (number.equals("12")) {
				countryname = context.getString(R.string.finland);
			} else if (number.equals("13")) {
				countryname = context.getString(R.string.liechtenstein);
			} else if (number.equals("14")) {
				countryname = context.getString(R.string.faeroeislands);
			} else if (number.equals("15")) {
				countryname = context.getString(R.string.uk);
			} else if (number.equals("16")) {
				countryname = context.getString(R.string.georgia);
			} else if (number.equals("17")) {
				countryname = context.getString(R.string.greece);
			} else if (number.equals("18")) {
				countryname = context.getString(R.string.hungary);
			} else if (number.equals("19")) {
				countryname = context.getString(R.string.croatia);
			} else if (number.equals("1A")) {
				countryname = context.getString(R.string.italy);
			} else if (number.equals("1B")) {
				countryname = context.getString(R.string.ireland);
			} else if (number.equals("1C")) {
				countryname = context.getString(R.string.iceland);
			} else if (number.equals("1D")) {
				countryname = context.getString(R.string.kazakhstan);
			} else if (number.equals("1E")) {
				countryname = context.getString(R.string.luxembourg);
			} else if (number.equals("1F")) {
				countryname = context.getString(R.string.lithuania);
			} else if (number.equals("20")) {
				countryname = context.getString(R.string.latvia);
			} else if (number.equals("21")) {
				countryname = context.getString(R.string.malta);
			} else if (number.equals("22")) {
				countryname = context.getString(R.string.monaco);
			} else if (number.equals("23")) {
				countryname = context.getString(R.string.republicofmoldova);
			} else if (number.equals("24")) {
				countryname = context.getString(R.string.macedonia);
			} else if (number.equals("25")) {
				countryname = context.getString(R.string.norway);
			} else if (number.equals("26")) {
				countryname = context.getString(R.string.netherlands);
			} else if (number.equals("27")) {
				countryname = context.getString(R.string.portugal);
			} else if (number.equals("28")) {
				countryname = context.getString(R.string.poland);
			} else if (number.equals("29")) {
				countryname = context.getString(R.string.romania);
			} else if (number.equals("2A")) {
				countryname = context.getString(R.string.sanmarino);
			} else if (number.equals("2B")) {
				countryname = context.getString(R.string.russianfederation);
			} else if (number.equals("2C")) {
				countryname = context.getString(R.string.sweden);
			} else if (number.equals("2D")) {
				countryname = context.getString(R.string.slovakia);
			} else if (number.equals("2E")) {
				countryname = context.getString(R.string.slovenia);
			} else if (number.equals("2F")) {
				countryname = context.getString(R.string.turkmenistan);
			} else if (number.equals("30")) {
				countryname = context.getString(R.string.turkey);
			} else if (number.equals("31")) {
				countryname = context.getString(R.string.ukraine);
			} else if (number.equals("32")) {
				countryname = context.getString(R.string.vaticancity);
			} else if (number.equals("33")) {
				countryname = context.getString(R.string.yugoslavia);
			} else if (number.equals("FD")) {
				countryname = context.getString(R.string.europeancommunity);
			} else if (number.equals("FE")) {
				countryname = context.getString(R.string.restofeurope);
			} else if (number.equals("FF")) {
				countryname = context.getString(R.string.restoftheworld);
			} else {
				countryname = context.getString(R.string.noinfo);
			}
		} else {
			countryname = context.getString(R.string.noinfo);
		}

		return countryname;
	}

	/**
	 * Ignores both arguments and has no effect.
	 */
	public static void doNothing(String a, String b) {
		//nothing
	}

	/**
	 * True only for 0, 2 and 4; for example 1, 3 or 5 give false.
	 */
	public static boolean isSupportedMode(int dtcomode) {
        return ((dtcomode == 0) || (dtcomode == 2)
				|| (dtcomode == 4));
	}

	/**
	 * Return the dtco connected state
	 *
	 * @param context
	 */
	public static boolean isDtcoConnected(Context context) {
		// Reads the key "is dtco connected" from the default shared preferences. A missing key, or
		// an exception while reading, gives false.
		return Preferences.getBoolean2(context, "is dtco connected");

	}

	/**
	 * Turns each hex digit into exactly 4 binary digits after trimming and removing the first
	 * "0x". Example: " 0x1F " becomes "1F", which gives "0001" + "1111" = "00011111". replaceFirst
	 * takes out the first "0x" anywhere in the string, not only at the start. An upper-case "0X"
	 * stays in, and its 'X' then throws a NumberFormatException.
	 */
	public static String hexToBinary(String hex) {
		StringBuilder sb = new StringBuilder();
		String input = hex.trim().replaceFirst("0x", "");
		for (int i = 0; i < input.length(); i++) {
			String output = Integer.toBinaryString(Integer.parseInt(
					input.charAt(i) + "", 16));
			// toBinaryString drops leading zeros, so 1 gives "1". The loop pads that to "0001" so
			// every digit keeps its 4-bit width.
			while (output.length() < 4) {
				output = "0" + output;
			}
			sb.append(output);
		}
		return sb.toString();

	}

	/**
	 * Works the same way as getCountryName but covers only the codes "01" to "11" (17 entries).
	 * "00" and any other value give noinfo. A null number throws.
	 */
	public static String getRegionName(String number, Context context) {
		String countryname = null;

		if (!number.equals("00")) {
			if (number.equals("01")) {
				countryname = context.getString(R.string.an);
			} else if (number.equals("02")) {
				countryname = context.getString(R.string.ar);
			} else if (number.equals("03")) {
				countryname = context.getString(R.string.ast);
			} else if (number.equals("04")) {
				countryname = context.getString(R.string.c);
			} else if (number.equals("05")) {
				countryname = context.getString(R.string.cat);
			} else if (number.equals("06")) {
				countryname = context.getString(R.string.cl);
			} else if (number.equals("07")) {
				countryname = context.getString(R.string.cm);
			} else if (number.equals("08")) {
				countryname = context.getString(R.string.cv);
			} else if (number.equals("09")) {
				countryname = context.getString(R.string.ext);
			} else if (number.equals("0A")) {
				countryname = context.getString(R.string.g);
			} else if (number.equals("0B")) {
				countryname = context.getString(R.string.ib);
			} else if (number.equals("0C")) {
				countryname = context.getString(R.string.ic);
			} else if (number.equals("0D")) {
				countryname = context.getString(R.string.lr);
			} else if (number.equals("0E")) {
				countryname = context.getString(R.string.m);
			} else if (number.equals("0F")) {
				countryname = context.getString(R.string.mu);
			} else if (number.equals("10")) {
				countryname = context.getString(R.string.na);
			} else if (number.equals("11")) {
				countryname = context.getString(R.string.pv);
			}

			else {
				countryname = context.getString(R.string.noinfo);
			}
		} else {
			countryname = context.getString(R.string.noinfo);
		}

		return countryname;
	}
	
	/**
	 * Decodes the hex pairs after the first 8 characters as text.
	 */
	public static String decodeFromOffset8(String input){
        // Example: "00000000" + "4849" decodes to "HI". Input shorter than 8 chars throws a
        // StringIndexOutOfBoundsException. An odd number of chars after the offset throws on the
        // last substring(i, i+2).
        String output = "";
        String hexString = input.substring(8, input.length());
        for(int i = 0; i < hexString.length(); i+=2){
            output += hexToText(hexString.substring(i, i+2));
        }
        return output;
    }

	/**
	 * Decodes the hex pairs after the first 6 characters as text.
	 */
    public static String decodeFromOffset6(String input){
        // Same as decodeFromOffset8 but starts at char 6. For example, "000000" + "41" gives "A".
        String output = "";
        String hexString = input.substring(6, input.length());
        for(int i = 0; i < hexString.length(); i+=2){
            output += hexToText(hexString.substring(i, i+2));
        }
        return output;
    }

    /**
     * Each pair of hex digits becomes one char with a code from 0 to 255. Because the bound is
     * length-1, a trailing odd digit is dropped: "414" gives "A". An empty string gives "".
     */
    public static String hexToText(String hexs){
        StringBuilder result = new StringBuilder();
        StringBuilder resultString = new StringBuilder();
        for (int i = 0; i < hexs.length()-1; i+=2) {
            String output = hexs.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            result.append((char)decimal);
            resultString.append(decimal);
        }
        return result.toString();
    }

}
