/*
 * Stand-in for the app's server (local test replacement), part: the server's own test key set.
 *
 * Seven fresh random key/IV pairs, one per UTC weekday (1 = Monday .. 7 = Sunday, the app's
 * ky1..ky7/iv1..iv7), made by this server and never derived from anything of the app. They are kept
 * as hex in a key set file so that restarts agree, and handed to the app through the libdatas_lib
 * stand-in: the file that the system property datas_lib.keys names gets each value wrapped the way
 * the app's own unwrap code (UpdateChannels.normalizeKey + CryptoHelper.crypt DECRYPT with the
 * password and salt resources) turns back into it.
 *
 * The cipher is the one the app's CryptoHelper uses: AES/CBC/PKCS5Padding, UTF-8 text, Base64
 * cipher text; a 32/48/64 hex-digit key or 32 hex-digit IV is used raw, other text gives SHA-256.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KeySet {

    static final DateTimeFormatter TOKEN_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final String[] keys = new String[8];   // index 1..7, 64 hex digits
    private final String[] ivs = new String[8];    // index 1..7, 32 hex digits
    private final String hiAuth1, hiAuth2, token;

    /** Reads the key set file, or makes a fresh key set and writes it there. */
    public static KeySet loadOrCreate(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (var in = Files.newBufferedReader(file)) {
                p.load(in);
            }
        }
        SecureRandom random = new SecureRandom();
        boolean changed = false;
        for (int day = 1; day <= 7; day++) {
            changed |= fill(p, "key" + day, 32, random);
            changed |= fill(p, "iv" + day, 16, random);
        }
        changed |= fill(p, "hiAuth1", 16, random);
        changed |= fill(p, "hiAuth2", 16, random);
        changed |= fill(p, "token", 16, random);
        if (changed) {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (var out = Files.newBufferedWriter(file)) {
                p.store(out, "test key set of the local stand-in server (hex); not the app's keys");
            }
        }
        return new KeySet(p);
    }

    private static boolean fill(Properties p, String name, int bytes, SecureRandom random) {
        String v = p.getProperty(name);
        if (v != null && v.matches("[0-9a-f]{" + 2 * bytes + "}")) return false;
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        p.setProperty(name, HexFormat.of().formatHex(b));
        return true;
    }

    private KeySet(Properties p) {
        for (int day = 1; day <= 7; day++) {
            keys[day] = p.getProperty("key" + day);
            ivs[day] = p.getProperty("iv" + day);
        }
        hiAuth1 = p.getProperty("hiAuth1");
        hiAuth2 = p.getProperty("hiAuth2");
        token = p.getProperty("token");
    }

    /**
     * Writes the "name=value" file the libdatas_lib stand-in reads: each test value wrapped so that
     * the app's unwrap ('&'->'d', '~'->'U', Base64 decode, drop the last character, decrypt with
     * password and salt) gives it back.
     */
    public void writeWrapped(Path file, String password, String salt) throws IOException, GeneralSecurityException {
        StringBuilder out = new StringBuilder("# written by the local stand-in server: its own test key set, wrapped\n");
        for (int day = 1; day <= 7; day++) {
            out.append("iv").append(day).append('=').append(wrap(ivs[day], password, salt)).append('\n');
            out.append("ky").append(day).append('=').append(wrap(keys[day], password, salt)).append('\n');
        }
        out.append("hiAuth1=").append(wrap(hiAuth1, password, salt)).append('\n');
        out.append("hiAuth2=").append(wrap(hiAuth2, password, salt)).append('\n');
        out.append("token=").append(wrap(token, password, salt)).append('\n');
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, out);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static String wrap(String value, String password, String salt) throws GeneralSecurityException {
        // one filler character that the unwrap drops; standard Base64 has no '&' or '~'
        String inner = encrypt(value, password, salt) + "#";
        return Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8));
    }

    /** Weekday index of the app's key choice: Monday 1 .. Sunday 7, by the UTC date. */
    public static int dayOf(Instant t) {
        DayOfWeek d = t.atZone(ZoneOffset.UTC).getDayOfWeek();
        return d.getValue();
    }

    /** The token the app sends at time t: Base64 of the Base64 cipher text of "yyyy-MM-dd HH:mm" UTC. */
    public String token(Instant t) {
        String minute = TOKEN_TIME.format(t.atZone(ZoneOffset.UTC));
        return outer(encrypt(minute, dayOf(t)));
    }

    /**
     * Checks a token against now: it must decrypt with the key of its own UTC weekday to a minute
     * within two minutes of now (the minute itself may be up to 59 s older). Near midnight both
     * weekdays are tried. Returns the weekday whose key it used, or 0 when invalid.
     */
    public int verifyToken(String azureToken, Instant now) {
        if (azureToken == null) return 0;
        String inner = unouter(azureToken);
        if (inner == null) return 0;
        Set<Integer> days = new LinkedHashSet<>(List.of(dayOf(now), dayOf(now.minusSeconds(180)), dayOf(now.plusSeconds(120))));
        for (int day : days) {
            try {
                String text = decrypt(inner, day);
                Instant t = LocalDateTime.parse(text.trim(), TOKEN_TIME).toInstant(ZoneOffset.UTC);
                long skew = Duration.between(t, now).getSeconds();
                if (skew >= -120 && skew <= 180 && dayOf(t) == day) return day;
            } catch (Exception wrongKeyOrText) {
                // try the next day's key
            }
        }
        return 0;
    }

    /** Decrypts a post-data field (Base64 of Base64 cipher text), trying the token's day first. */
    public String decryptField(String field, int tokenDay, Instant now) {
        String inner = unouter(field);
        if (inner == null) return null;
        List<Integer> days = new ArrayList<>(List.of(tokenDay, dayOf(now.minusSeconds(180)), dayOf(now.plusSeconds(120))));
        for (int day : new LinkedHashSet<>(days)) {
            try {
                return decrypt(inner, day);
            } catch (Exception wrongKey) {
                // next
            }
        }
        return null;
    }

    /** Encrypts an answer for the app: Base64 of the Base64 cipher text, with the given day's key. */
    public String encryptAnswer(String text, int day) {
        return outer(encrypt(text, day));
    }

    public String encrypt(String text, int day) {
        try {
            return encrypt(text, keys[day], ivs[day]);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String base64CipherText, int day) throws GeneralSecurityException {
        return crypt(base64CipherText, keys[day], ivs[day], Cipher.DECRYPT_MODE);
    }

    static String outer(String inner) {
        return Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8));
    }

    static String unouter(String outer) {
        try {
            return new String(Base64.getDecoder().decode(outer.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String encrypt(String text, String key, String iv) throws GeneralSecurityException {
        return crypt(text, key, iv, Cipher.ENCRYPT_MODE);
    }

    private static String crypt(String text, String key, String iv, int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(keyBytes(key), "AES"), new IvParameterSpec(ivBytes(iv)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] keyBytes(String key) throws GeneralSecurityException {
        int n = key.length();
        if ((n == 32 || n == 48 || n == 64) && key.matches("[0-9a-fA-F]+")) return HexFormat.of().parseHex(key);
        return MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] ivBytes(String iv) throws GeneralSecurityException {
        if (iv.length() == 32 && iv.matches("[0-9a-fA-F]+")) return HexFormat.of().parseHex(iv);
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(iv.getBytes(StandardCharsets.UTF_8)), 16);
    }
}
