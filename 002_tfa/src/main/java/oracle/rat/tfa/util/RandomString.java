/*
 * Builds random strings of a fixed length from 62 letters and digits, drawing each character
 * independently from one SecureRandom kept per instance.
 */
package oracle.rat.tfa.util;

import java.security.SecureRandom;

/** Random strings of letters and digits of a fixed length. */
public class RandomString {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomString(int length) {
        this.length = length;
    }

    public String nextString() {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives 0 to 61, so every character is equally likely; a length of 0 gives
            // an empty string.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
