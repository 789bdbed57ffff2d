package liquibase.ext.ora.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * String helpers of the lb command and the generator; all of them accept null.
 */
public class StringUtils {

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Removes leading whitespace only.
	 */
	public static String ltrim(String s) {
		return s == null ? null : s.replaceAll("^\\s+", "");
	}

	/**
	 * Replaces every occurrence of the token literally (no regex). A null value leaves the text
	 * unchanged.
	 */
	public static String replaceVal(String token, String value, String text) {
		if (text == null || value == null) {
			return text;
		}
		return text.replace(token, value);
	}

	/**
	 * Reads the whole clob; a null clob gives an empty string.
	 */
	public static String clobToString(Clob clob) throws SQLException, IOException {
		if (clob == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try (Reader in = clob.getCharacterStream()) {
			char[] buf = new char[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				sb.append(buf, 0, n);
			}
		}
		return sb.toString();
	}

	/**
	 * The exception with its stack trace, as printed.
	 */
	public static String exceptionToString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
