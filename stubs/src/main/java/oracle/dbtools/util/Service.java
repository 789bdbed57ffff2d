// Stand-in for the SQL command-line host's Service: identifier case handling.
package oracle.dbtools.util;

public class Service {

    /**
     * A name in double quotes keeps its case (and loses the quotes when stripQuotes is true); any
     * other name is upper-cased, as the database stores it.
     */
    public static String handleMixedCase(String name, boolean stripQuotes) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.length() > 1 && n.startsWith("\"") && n.endsWith("\"")) {
            return stripQuotes ? n.substring(1, n.length() - 1) : n;
        }
        return n.toUpperCase();
    }
}
