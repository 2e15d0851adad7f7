/*
 * Static helpers that turn hex-string replies into numbers, durations, texts and dates. Most
 * methods skip the first six characters of their input and read fixed two- or four-character
 * fields after that. parseDailyTotals and parseActivityNames read the same fifteen four-digit
 * fields from characters 6 to 66 and then build a CodePair from the bits after character 66.
 * Durations go through formatDuration, so activity names, totals text and single durations all
 * come out as mm:ss. No state is shared, so calls can come in any order.
 */
package de.solraria.util.codec;

import android.content.Context;
import android.util.Log;

import evnoria.continental.dtco.bt.activities.BtUtils;
import de.solraria.messaging.MessagingConstants;
import de.solraria.util.CodeUtils;
import de.solraria.util.Preferences;

import java.nio.charset.Charset;
import java.text.DecimalFormat;

/**
 * The class has no fields and the constructor does nothing, so every use goes through the static
 * methods.
 */
public class TachoParser {
    

    public TachoParser() {

    }

    /**
     * @param b
     *            hex string holding the activity code in the substring 6..8.
     * @return the activity type, or 0 if the code is unknown.
     */
    public static int parseActivityType(String b) {

        // The type stays 0 when the byte is not 00 to 03, or when reading it throws.
        int type = 0;

        try{
            // Characters 6 to 8 hold one byte. The values 2, 4, 3 and 1 are the codes activityName
            // turns into text; for example "xxxxxx03" gives 1, which is "driving".
            if (b.substring(6, 8).equals("00")) {
                type = 2;
            } else if (b.substring(6, 8).equals("01")) {
                type = 4;
            } else if (b.substring(6, 8).equals("02")) {
                type = 3;
            } else if (b.substring(6, 8).equals("03")) {
                type = 1;
            }
        }catch (StringIndexOutOfBoundsException sbe) {
            Log.getStackTraceString(sbe);
            BtUtils.writeLog(sbe.getMessage() + "\n" + sbe.getCause() + "\n" + b + "\n"
                    + TachoParser.class.getCanonicalName(), "ExceptionLogFile");
        } catch (Exception e){
        	Log.getStackTraceString(e);
        	BtUtils.writeLog(e.getMessage() + "\n" + e.getCause() + "\n" + b + "\n"
                    + TachoParser.class.getCanonicalName(), "ExceptionLogFile");
        }

        return type;
    }

    /**
     * @param str
     * @param index
     * @param index2
     * @return the parsed hex value
     */
    public static long parseHex(String str, int index, int index2) {

        // index2 is exclusive, so (6, 10) reads four hex digits; for "xxxxxx012C" that is 300.
        // Short or non-hex input throws to the caller, since nothing is caught here.
        return Long.parseLong(str.substring(index, index2), 16);

    }

    /**
     * @param activityType
     * @return an expression of given type.
     */
    public static String activityName(int activityType){
    	
    	// A code outside 1 to 4 yields an empty string.
    	String name = "";
    	
        if (activityType == 2) {
            name = "break/rest";
        } else if (activityType == 4) {
            name =  "availability";
        } else if (activityType == 3) {
            name =  "work";
        } else if (activityType == 1) {
            name =  "driving";
        } 

    	return name;
    }
    
    
    /**
     * @param time
     *            in sconds
     * @return a text of format mm:ss
     */
    public static String formatDuration(long time) {

        // Example: 125 seconds gives min 2 and sec 5, and then "02:05".
        long min = time / 60;
        String secondFinal;

        long sec = time % 60;

        // sec / 10 == 0 means sec is a single digit, which then gets a leading zero.
        if (sec / 10 == 0) {
            secondFinal = "0" + String.valueOf(sec);
        } else {
            secondFinal = String.valueOf(sec);
        }

        String return_string                = "";
        String hours_minutes_zeroForOneMinute = "0";

        // Only one-digit minutes are padded, so 6000 seconds gives "100:00" unchanged.
        if(String.valueOf(min).length() == 1){

            return_string = hours_minutes_zeroForOneMinute + String.valueOf(min) + ":" + secondFinal;
        } else {
            return_string = min + ":" + secondFinal;
        }
        
        // "1092:15" is 65535 seconds, or 0xFFFF, the all-ones value of a four-digit field; that
        // value yields an empty string.
        if(return_string.equals("1092:15")){
        	return "";
        } else {
             return return_string;
        }   
    }

    /**
     * @param _ctx
     *            Context
     * @return true if the DTCO version is supported by this program.
     */
    public static boolean isVersionSupported(Context _ctx) {

        // The first two preference strings are joined before parsing, so "2" and "0" give major
        // 20.
        String dtco1 = Preferences.getString2(_ctx, "DTCOVersion1");
        String dtco2 = Preferences.getString2(_ctx, "DTCOVersion2");
        String dtco3 = Preferences.getString2(_ctx, "DTCOVersion3");
        boolean isSupported = false;
        try {
            int major = Integer.parseInt(dtco1 + dtco2);
            int minor = Integer.parseInt(dtco3);
            // 20 with minor 38 is rejected; 20 with minor 39, or any major of 21 or more, is
            // accepted. A missing or non-numeric preference throws NumberFormatException, which
            // leaves the result false.
            if (major >= 20 && (minor >= 39 || major >= 21)) {
                isSupported = true;
            }
        }catch (NumberFormatException nfe) {
            Log.getStackTraceString(nfe);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        return isSupported;
    }

    /**
     * @param s 
     * @return a decoded string built up from given hex input.
     */
    public static String decodeText(String s) {

        // Each buffer takes 35 decoded bytes: bartro gets the first text and bartre the second.
        byte[] bartro = new byte[35];
        byte[] bartre = new byte[35];
        // ISO-8859-1 remains the charset when a code page is not in the switch below.
        String code1 = "ISO-8859-1";
        String code2 = "ISO-8859-1";

        try {
            // Both code page numbers are read as hex, like the rest of the record. Input shorter
            // than 80 characters, or with non-hex characters here, throws out of the method,
            // because only array overflow is caught.
            int codepage1 = Integer.parseInt(s.substring(6, 8), 16);
            int codepage2 = Integer.parseInt(s.substring(78, 80), 16);

            // The case labels are decimal values of the hex byte, so "0D" gives 13 and "50" gives
            // 80.
            switch (codepage1) {
                case 2:
                    code1 = "ISO-8859-2";
                    break;
                case 3:
                    code1 = "ISO-8859-3";
                    break;
                case 5:
                    code1 = "ISO-8859-5";
                    break;
                case 80:
                case 85:
                    code1 = "Cyrillic";
                    break;
                case 7:
                    code1 = "ISO-8859-7";
                    break;
                case 9:
                    code1 = "ISO-8859-9";
                    break;
                case 13:
                    code1 = "ISO-8859-13";
                    break;
                case 15:
                    code1 = "ISO-8859-15";
                    break;
                case 16:
                    code1 = "Windows-1250";
                    break;
            }

            // The second text uses the same table, applied to the byte at characters 78 to 80.
            switch (codepage2) {
                case 2:
                    code2 = "ISO-8859-2";
                    break;
                case 3:
                    code2 = "ISO-8859-3";
                    break;
                case 5:
                    code2 = "ISO-8859-5";
                    break;
                case 80:
                case 85:
                    code2 = "Cyrillic";
                    break;
                case 7:
                    code2 = "ISO-8859-7";
                    break;
                case 9:
                    code2 = "ISO-8859-9";
                    break;
                case 13:
                    code2 = "ISO-8859-13";
                    break;
                case 15:
                    code2 = "ISO-8859-15";
                    break;
                case 16:
                    code2 = "Windows-1250";
                    break;
            }

            if (s != null) {

                // Each step reads the byte at characters i+6 to i+8. i = 0 and i = 72 are the two
                // code page bytes. i from 2 to 70 fills bartro[0..34] from characters 8 to 78. i
                // from 74 fills bartre from characters 80 on. Once i reaches 144, bartre
                // overflows, and the method returns an empty string through the catch below.
                for (int i = 0; i < s.length() - 8; i += 2) {
                    if (i == 0 || i == 72) {
                        // do nothing (skip to next block)
                    } else if ((i + 8) == s.length()) {
                        bartre[(i / 2) - 1 - 36] = (byte) Integer.parseInt(s
                                .substring(i + 6), 16);
                    } else if (i > 0 && i < 72) {
                        bartro[(i / 2) - 1] = (byte) Integer.parseInt(s
                                .substring(i + 6, i + 8), 16);
                    } else if (i >= 74) {
                        bartre[(i / 2) - 1 - 36] = (byte) Integer.parseInt(s
                                .substring(i + 6, i + 8), 16);
                    }
                }

            }

            // Each half is decoded with its own code page, so the two texts may use different
            // charsets.
            String code2Text = new String(bartre, Charset.forName(code2));

            String returnString = new String(bartro, Charset.forName(code1));
            // trim removes the unfilled zero bytes and any spaces at both ends before the two
            // texts are joined with the separator.
            returnString = returnString.trim() + MessagingConstants.separator + code2Text.trim();
            return returnString;

        } catch (ArrayIndexOutOfBoundsException a_e) {
            Log.getStackTraceString(a_e);
        }
        return "";
    }

    /**
     * @param string
     *            hex encoded information.
     * @return a set of totals of activities extracted from given information.
     */
    public static ActivityTotals parseDailyTotals(String string) {

        // The fields go into the slots in the order 1, 7, 8, 6, 2, 3, 4, 9, 10, 5, 11 to 15. This
        // is the same field-to-number mapping parseActivityNames uses for its labels, so slotN and
        // labelN come from the same field. A string shorter than 66 characters throws.
        ActivityTotals total = new ActivityTotals();

        total.setSlot1(parseHex(string, 6, 10));
        total.setSlot7(parseHex(string, 10, 14));
        total.setSlot8(parseHex(string, 14, 18));
        total.setSlot6(parseHex(string, 18, 22));
        total.setSlot2(parseHex(string, 22, 26));
        total.setSlot3(parseHex(string, 26, 30));
        total.setSlot4(parseHex(string, 30, 34));
        total.setSlot9(parseHex(string, 34, 38));
        total.setSlot10(parseHex(string, 38, 42));
        total.setSlot5(parseHex(string, 42, 46));
        total.setSlot11(parseHex(string, 46, 50));
        total.setSlot12(parseHex(string, 50, 54));
        total.setSlot13(parseHex(string, 54, 58));
        total.setSlot14(parseHex(string, 58, 62));
        total.setSlot15(parseHex(string, 62, 66));

        // The codes come from the characters after 66, as in parseActivityNames.
        total.setCodes(buildCodePair(string));

        return total;
    }

    /**
     * @param string
     *            with record length information in substring 6..10
     * @return parsed value
     */
    public static long parseRecordLength(String string) {

        // This reads the same field as parseRecordSequence and parseActivityName, characters 6 to
        // 10.
        return parseHex(string, 6, 10);
    }

    /**
     * Returns the ASCII code translated text from the given string.
     * 
     * @param string
     *            with hex-code
     * @return the decoded string.
     */
    public static String decodeHexString(String string) {

        String decodedText = "";
        int asciiCodeInt;

        if (string != null) {
            // Each pair from character 6 on becomes one char. The loop stops before the last pair,
            // which is appended after the loop. For example, "xxxxxx414243" gives "A" and "B" in
            // the loop and then "C". Values above 7F become Latin-1 code points, since the int is
            // cast straight to char.
            for (int i = 0; i < string.length() - 8; i += 2) {
                if ((i + 8) == string.length()) {
                    asciiCodeInt = Integer.parseInt(string.substring(i + 6),
                            16);
                    decodedText += (char) asciiCodeInt;
                } else {
                    asciiCodeInt = Integer.parseInt(string.substring(i + 6, i + 8),
                            16);
                    decodedText += (char) asciiCodeInt;
                }
            }
            // This runs even when the loop did not, so a six-character input yields a char from
            // characters 4 to 6.
            asciiCodeInt = Integer.parseInt(string.substring(string.length() - 2), 16);
            decodedText += (char) asciiCodeInt;
        }

        return decodedText;
    }

    /**
     * @param s
     *            hex encoded sequence number of the record.
     * @return number of the record of this activity.
     */
    public static long parseRecordSequence(String s) {
        long number = parseHex(s, 6, 10);

        return number;
    }

    /**
     * @param activity
     *            hex encoded activity duration.
     * @return activity duration formatted as "min:sec", as provided via
     *         activity.
     */
    public static String parseActivityName(String activity) {
        // For example, 0x012C is 300 seconds, which gives "05:00".
        long time = parseHex(activity, 6, 10);
        String name = formatDuration(time);
        return name;
    }

    /**
     * @param s
     *            hex string holding all names of activities.
     * @return a set of names of activities in a list
     */
    public static ActivityNames parseActivityNames(String s) {

        ActivityNames names = new ActivityNames();

        // The four local pairs are reused for each group of fields. Their names do not give
        // offsets; the substring indices do.
        String str70to74 = s.substring(6, 10);
        String str74to78 = s.substring(10, 14);
        String str78to82 = s.substring(14, 18);
        String str82to86 = s.substring(18, 22);

        long slot1 = Long.parseLong(str70to74, 16);
        long slot7 = Long.parseLong(str74to78, 16);
        long slot8 = Long.parseLong(str78to82, 16);
        long slot6 = Long.parseLong(str82to86, 16);

        names.setLabel1(formatDuration(slot1));
        names.setLabel7(formatDuration(slot7));
        names.setLabel8(formatDuration(slot8));
        names.setLabel6(formatDuration(slot6));

        str70to74 = s.substring(22, 26);
        str74to78 = s.substring(26, 30);
        str78to82 = s.substring(30, 34);

        slot1 = Long.parseLong(str70to74, 16);
        slot7 = Long.parseLong(str74to78, 16);
        slot8 = Long.parseLong(str78to82, 16);

        names.setLabel2(formatDuration(slot1));
        names.setLabel3(formatDuration(slot7));
        names.setLabel4(formatDuration(slot8));

        str70to74 = s.substring(34, 38);
        str74to78 = s.substring(38, 42);
        str78to82 = s.substring(42, 46);
        str82to86 = s.substring(46, 50);

        slot1 = Long.parseLong(str70to74, 16);
        slot7 = Long.parseLong(str74to78, 16);
        slot8 = Long.parseLong(str78to82, 16);
        slot6 = Long.parseLong(str82to86, 16);

        names.setLabel9(formatDuration(slot1));
        names.setLabel10(formatDuration(slot7));
        names.setLabel5(formatDuration(slot8));
        names.setLabel11(formatDuration(slot6));

        str70to74 = s.substring(50, 54);
        str74to78 = s.substring(54, 58);
        str78to82 = s.substring(58, 62);

        slot1 = Long.parseLong(str70to74, 16);
        slot7 = Long.parseLong(str74to78, 16);
        slot8 = Long.parseLong(str78to82, 16);

        names.setLabel12(formatDuration(slot1));
        names.setLabel13(formatDuration(slot7));
        names.setLabel14(formatDuration(slot8));

        // The last field, characters 62 to 66, goes to label15.
        String str82to86Code = s.substring(62, 66);

        slot6 = Long.parseLong(str82to86Code, 16);
        names.setLabel15(formatDuration(slot6));

        names.setCodes(buildCodePair(s));

        return names;
    }

    /**
     * @param string
     *            hex encoded code information.
     * @return decoded code information.
     */
    public static String parseHexCode(String string) {

        // One byte is returned as a decimal string; for example, "1A" gives "26".
        String tmp = string.substring(6, 8);
        
        int result = Integer.parseInt(tmp, 16);

        return String.valueOf(result);

    }

    /**
     * @param str
     *            hex encoded speed value
     * @return the (double) parsed value as string
     */
    public static String parseSpeedValue(String str) {
        // 10 - 4 and 14 - 4 give characters 6 to 10. The value is in tenths, so 0x03E8 (1000)
        // gives "100", because "#.##" drops trailing zeros. The substring is outside the try, so
        // short input throws.
        String hex = str.substring(10 - 4, 14 - 4);
        try {
            int myInt = Integer.parseInt(hex, 16);
            double result = myInt / 10.0;
            return new DecimalFormat("#.##").format(result);

        } catch (Exception e) {
            Log.getStackTraceString(e);
            return "" + 0;
        }
    }

    /**
     * @param string
     *            with encoded distance value
     * @return the parsed (double) distance value as a string
     */
    public static String parseDistanceValue(String string) {

        // This reads characters 10 to 14, scaled by tenths as for speed; 0x04D2 (1234) gives
        // "123.4". DecimalFormat uses the default locale's decimal separator.
        String hex = string.substring(14 - 4, 18 - 4);
        try {
            int myInt = Integer.parseInt(hex, 16);
            double result = myInt / 10.0;
            return new DecimalFormat("#.##").format(result);

        } catch (Exception e) {
            Log.getStackTraceString(e);
            return "" + 0;
        }
    }

    /**
     * @param s
     *            the hex string holding date and time information in the substring 8..18.
     * @return the parsed value.
     */
    public static String parseDateKey(String s) {

        // Year is the byte at 16 to 18 added to 1985, month is at 12 to 14, and the day byte at 14
        // to 16 is divided by 4 and rounded up. Day bytes 1 to 4 all give 1, and 5 gives 2.
        int year = Integer.parseInt(s.substring(16, 18), 16) + 1985;
        int month = Integer.parseInt(s.substring(12, 14), 16);
        int day = (int) Math.ceil((float) Integer.parseInt(
                s.substring(14, 16), 16) / 4);
        // Minutes come from 8 to 10 and hours from 10 to 12. The result is ordered year, month,
        // day, "_", hours, minutes, each padded to at least two digits.
        int minutes = Integer.parseInt(s.substring(8, 10), 16);
        int hrs = Integer.parseInt(s.substring(10, 12), 16);

        return String.format("%02d", year) + String.format("%02d", month)
                + String.format("%02d", day) + "_"
                + String.format("%02d", hrs) + String.format("%02d", minutes);
    }

    /**
     * @param b
     *            hex string with encoded  information.
     * @return the parsed value multiplied by 5 and divided by 1000, as a
     *         string.
     */
    public static String parseElapsedSeconds(String b) {

        // Everything from character 6 is one hex number. For example, 0x00C8 (200) times 5 over
        // 1000 gives "1.0". More than 15 hex digits can throw from parseLong, and the exception is
        // not caught.
        long x = Long.parseLong(b.substring(6, b.length()), 16);
        return "" + ((double) (x * 5L) / 1000);
    }

    /**
     * @param b
     * @return CodePair with code values extracted from given string.
     */
    private static CodePair buildCodePair(String b) {
        CodePair myPair = new CodePair();

        // firstValue takes the bits from position 13 on (parseSecondCode), and secondValue takes
        // bits 10 to 12 (parseFirstCode).
        myPair.setFirstValue(parseSecondCode(b));
        myPair.setSecondValue(parseFirstCode(b));
        return myPair;
    }

    /**
     * @param string
     *            to parse
     * @return the parsed first code value
     */
    private static String parseFirstCode(String string) {

        String codeOct = "";
        try {

            // Bits 10 to 12 of the binary form of the text after character 66 are read as a base-2
            // number and written in octal. Any failure leaves the result as an empty string.
            String codeBin = CodeUtils.hexToBinary(string.substring(66))
                    .substring(10, 13);
            codeOct = Integer.toOctalString(Integer
                    .parseInt(codeBin, 2));

        } catch (NumberFormatException nfe) {
            Log.getStackTraceString(nfe);
            BtUtils.writeLog(nfe.getMessage() + "\n" + nfe.getCause() + "\n" + string + "\n"
                    + TachoParser.class.getCanonicalName(), "ExceptionLogFile");
        } catch (Exception e) {
        	Log.getStackTraceString(e);
        }

        return codeOct;
    }

    /**
     * @param string
     *            to parse
     * @return the parsed second code value
     */
    private static String parseSecondCode(String string) {
        String codeOct = "";
        try {

            // All bits from position 13 to the end are read as one base-2 number and returned in
            // octal. A failure gives an empty string, and only NumberFormatException is written to
            // the exception log file.
            String codeBin = CodeUtils.hexToBinary(string.substring(66))
                    .substring(13);
            codeOct = Integer.toOctalString(Integer
                    .parseInt(codeBin, 2));

        } catch (NumberFormatException nfe) {
            Log.getStackTraceString(nfe);
            BtUtils.writeLog(nfe.getMessage() + "\n" + nfe.getCause() + "\n" + string + "\n"
                    + TachoParser.class.getCanonicalName(), "ExceptionLogFile");
        } catch (Exception e) {
        	Log.getStackTraceString(e);
        }

        return codeOct;
    }

  
}
