package oracle.rat.tfa.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The program's encryption scheme.
 * - Stored passwords (ssl.properties): AES-GCM under the program's own key, as hex of IV and
 *   cipher text: encrypt(text) / decrypt(hex). The main method encrypts its arguments for setup
 *   scripts.
 * - Text for one user: RSA with the user's public key file, as Base64: encrypt(text, keyFile);
 *   the daemon reads it with the private key file: decrypt(text, keyFile).
 * - Text under a shared key: AES-GCM under the SHA-256 of the key, as hex: encryptStr/decryptStr.
 */
public class EncryptionUtil {
    private static final String STORE_KEY = "oracle.rat.tfa stored password key 1";

    public static String encrypt(String text) throws Exception {
        return encryptStr(text, STORE_KEY);
    }

    public static String decrypt(String hex) throws Exception {
        return hex == null ? null : decryptStr(hex, STORE_KEY);
    }

    public static String encryptStr(String text, String key) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = aes(Cipher.ENCRYPT_MODE, key, iv);
        byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + ct.length);
        System.arraycopy(ct, 0, all, iv.length, ct.length);
        return toHex(all);
    }

    public static String decryptStr(String hex, String key) throws Exception {
        byte[] all = fromHex(hex.trim());
        if (all.length < 13) {
            throw new Exception("Not an encrypted value");
        }
        Cipher c = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, 12));
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    public static String encrypt(String text, String publicKeyFile) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readPem(publicKeyFile)));
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, String privateKeyFile) throws Exception {
        Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPem(privateKeyFile)));
        return new String(rsa(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    /** The Base64 body of a PEM file as written by KeyGen. */
    static byte[] readPem(String file) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.startsWith("-----")) {
                body.append(line.trim());
            }
        }
        return Base64.getDecoder().decode(body.toString());
    }

    private static Cipher rsa(int mode, Key key) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c;
    }

    private static Cipher aes(int mode, String key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Prints each argument encrypted as a stored password, one per line. */
    public static void main(String[] args) throws Exception {
        for (String a : args) {
            System.out.println(encrypt(a));
        }
    }
}
