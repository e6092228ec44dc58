package helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's AES cipher for its server traffic: tokens, post data and stream descriptions. The
 * server must use the same scheme:
 * <ul>
 * <li>Cipher: AES/CBC/PKCS5Padding. Plain text is UTF-8.</li>
 * <li>Cipher text: standard Base64 with padding and no line breaks. Callers may wrap it in a
 * further Base64 layer of their own.</li>
 * <li>Key: a string of 32, 48 or 64 ASCII hex digits (either case) is the key itself, AES-128,
 * -192 or -256. Any other string, such as a password, gives the 32 bytes of SHA-256 of its UTF-8
 * bytes (AES-256).</li>
 * <li>IV: a string of 32 ASCII hex digits is the IV itself. Any other string, such as a salt,
 * gives the first 16 bytes of SHA-256 of its UTF-8 bytes.</li>
 * </ul>
 * So crypt(text, password, mode, salt) uses the password as the key text and the salt as the IV
 * text under the same rules.
 */
public class CryptoHelper {

    /**
     * mode is Cipher.ENCRYPT_MODE (1), which returns Base64 cipher text, or Cipher.DECRYPT_MODE (2),
     * which takes Base64 cipher text and returns the plain text.
     */
    public String crypt(String text, String key, int mode, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes(key), "AES"), new IvParameterSpec(ivBytes(iv)));
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] output = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(output, Base64.NO_WRAP);
        }
        byte[] output = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(output, StandardCharsets.UTF_8);
    }

    public String encrypt(String data, String key, String iv) throws GeneralSecurityException {
        return crypt(data, key, Cipher.ENCRYPT_MODE, iv);
    }

    public String decrypt(String data, String key, String iv) throws GeneralSecurityException {
        return crypt(data, key, Cipher.DECRYPT_MODE, iv);
    }

    /**
     * A day key as the cipher takes it: white space removed and hex digits in lower case.
     */
    public static String formatKey(String keyHex) {
        return keyHex.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
    }

    private static byte[] keyBytes(String key) throws GeneralSecurityException {
        int length = key.length();
        if ((length == 32 || length == 48 || length == 64) && isHex(key)) {
            return hexBytes(key);
        }
        return sha256(key);
    }

    private static byte[] ivBytes(String iv) throws GeneralSecurityException {
        if (iv.length() == 32 && isHex(iv)) {
            return hexBytes(iv);
        }
        return Arrays.copyOf(sha256(iv), 16);
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isHex(String text) {
        for (int i = 0; i < text.length(); i++) {
            if ("0123456789abcdefABCDEF".indexOf(text.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
