/*
 * Encrypts and decrypts text with AES and a key derived from a string; the ciphertext is passed as
 * Base64 text. padKey stretches or cuts the key string to 16 characters, and the bytes of those
 * characters become the key, so both methods need the same string. The cipher is requested as
 * plain "AES", so the provider's default mode and padding apply.
 */
package de.solraria.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/* AES-Implementation
 */

public class AesCipher {

    // Pad key by repetition, then keep its last 16 chars
    private static String padKey(String key) {
        // Returns null for a null or empty key, and then key.getBytes() in the callers throws a
        // NullPointerException.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String paddedKey = key + "\024";
        if (paddedKey.length() < 16) {
            // The key plus one appended character is repeated until there are at least 16
            // characters; "abc" gives a 4-character unit that reaches exactly 16 after four
            // copies.
            while (paddedKey.length() < 16) {
                paddedKey += key + "\024";
            }
        }
        if (paddedKey.length() > 16) {
            // Keeps the last 16 characters, so a 20-character key gives 21 characters here and
            // loses its first 5.
            paddedKey = paddedKey.substring(paddedKey.length()-16, paddedKey.length());
        }

        return paddedKey;
    }

    public static String encrypt(String encryptKey, String planText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] planBytes = planText.getBytes(Charset.forName("UTF-8"));
        String key = padKey(encryptKey);
        // getBytes() uses the platform charset, so the key is 16 bytes only when each character
        // encodes to one byte.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec);
        byte[] encryptedBytes = cipher.doFinal(planBytes);
        return new String(Base64.encodeToString(encryptedBytes, Base64.DEFAULT));
    }

    public static String decrypt(String decryptKey, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String key = padKey(decryptKey);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE,secretKeySpec);
        // The Base64 text is decoded before decryption; with a wrong key, doFinal usually throws
        // BadPaddingException.
        byte[] cipherBytes = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(cipherBytes);
    }

}
