// Stand-in for the SQL command-line host's Version: a dotted version number that compares
// part by part; a null or empty version is lower than any other.
package oracle.dbtools.common.utils;

public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        String[] s = version == null || version.trim().isEmpty() ? new String[0] : version.trim().split("\\.");
        parts = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            String digits = s[i].replaceAll("\\D.*", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : -1;
            int b = i < other.parts.length ? other.parts[i] : -1;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
