package oracle.rat.tfa.util;

/** String helpers. */
public class StringUtil {
    /** A four-digit stand-in for a host name that ids append so ids from different nodes differ. */
    public static String getReplacementFor(String host) {
        return String.format("%04d", Math.floorMod(host == null ? 0 : host.hashCode(), 10000));
    }
}
