/*
 * Executes one SQL statement and turns its outcome into the message a command-line session would
 * print. A statement that yields a result set is reported by counting its rows; any other
 * statement goes to outcome, which picks the message from the statement's first keyword and, for
 * CREATE, DROP and ALTER, from the object-type words after it. The two word sets drive that second
 * step: MODIFIERS are skipped before the type, and TYPE_WORDS are collected into it.
 */
package oracle.dbtools.raptor.liquibase.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import liquibase.exception.DatabaseException;

/**
 * Runs one SQL statement and describes its outcome the way a command-line session does, for example
 * "Directory created." or "1 row inserted.".
 */
public class QueryUtils {

	/**
	 * Words skipped only while no type word has been collected yet, so "CREATE OR REPLACE VIEW"
	 * reports "View" rather than stopping at "OR".
	 */
	private static final Set<String> MODIFIERS = new HashSet<String>(Arrays.asList("OR", "REPLACE",
			"EDITIONABLE", "NONEDITIONABLE", "FORCE", "NOFORCE", "UNIQUE", "BITMAP", "GLOBAL", "TEMPORARY"));
	/**
	 * Each consecutive word from this set joins the reported type, so "PACKAGE BODY" or
	 * "MATERIALIZED VIEW LOG" is reported in full; the first word outside it ends the type.
	 */
	private static final Set<String> TYPE_WORDS = new HashSet<String>(Arrays.asList("TABLE", "VIEW", "INDEX",
			"SEQUENCE", "SYNONYM", "PUBLIC", "DIRECTORY", "PROCEDURE", "FUNCTION", "PACKAGE", "BODY", "TYPE",
			"TRIGGER", "MATERIALIZED", "LOG", "DATABASE", "LINK", "DIMENSION", "CLUSTER", "CONTEXT", "USER",
			"ROLE", "LIBRARY", "OPERATOR", "PROFILE"));

	/**
	 * Executes the statement on the connection and returns its outcome message; with echo the
	 * statement text comes first. A database error is thrown as a DatabaseException.
	 */
	public static String runSqlReturnResult(String sql, Connection conn, boolean echo) throws DatabaseException {
		try (Statement st = conn.createStatement()) {
			String result;
			// True means the statement produced a result set, so the rows are counted; false means
			// an update count is available instead.
			if (st.execute(sql)) {
				int rows = 0;
				try (ResultSet rs = st.getResultSet()) {
					while (rs.next()) {
						rows++;
					}
				}
				result = rows + (rows == 1 ? " row" : " rows") + " selected.";
			} else {
				result = outcome(sql, st.getUpdateCount());
			}
			return echo ? sql + "\n" + result : result;
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}

	private static String outcome(String sql, int count) {
		// Splitting on whitespace, "(" and ";" separates the keyword even in "BEGIN\n" or "CALL
		// p(1)"; trimming first keeps words[0] from being empty for text with leading blanks.
		String[] words = sql.trim().toUpperCase().split("[\\s(;]+");
		String verb = words[0];
		switch (verb) {
		case "INSERT":
		case "UPDATE":
		case "DELETE":
		case "MERGE":
			// The verb supplies the past tense: "DELETE" with 2 gives "2 rows deleted.", while
			// "INSERT" does not end in "E" and gives "1 row inserted.".
			return count + (count == 1 ? " row " : " rows ") + verb.toLowerCase() + (verb.endsWith("E") ? "d." : "ed.");
		case "BEGIN":
		case "DECLARE":
		case "CALL":
			return "PL/SQL procedure successfully completed.";
		case "COMMENT":
			return "Comment created.";
		case "GRANT":
		case "REVOKE":
			return capitalize(verb) + " succeeded.";
		case "CREATE":
		case "DROP":
		case "ALTER":
			StringBuilder type = new StringBuilder();
			for (int i = 1; i < words.length; i++) {
				// Example: "CREATE OR REPLACE PUBLIC SYNONYM S" skips OR and REPLACE, collects
				// PUBLIC and SYNONYM, stops at S, and yields "Public synonym created.".
				if (type.length() == 0 && MODIFIERS.contains(words[i])) {
					continue;
				}
				if (!TYPE_WORDS.contains(words[i])) {
					break;
				}
				type.append(type.length() == 0 ? "" : " ").append(words[i]);
			}
			String done = verb.equals("CREATE") ? "created." : verb.equals("DROP") ? "dropped." : "altered.";
			return (type.length() == 0 ? "Object" : capitalize(type.toString())) + " " + done;
		default:
			return "Statement executed.";
		}
	}

	/**
	 * Upper-cases nothing; it keeps the first character as given and lowers the rest, so "PUBLIC
	 * SYNONYM" becomes "Public synonym".
	 */
	private static String capitalize(String s) {
		return s.charAt(0) + s.substring(1).toLowerCase();
	}
}
