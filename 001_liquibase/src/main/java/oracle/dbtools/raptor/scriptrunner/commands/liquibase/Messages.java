package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the lb command, from messages.properties beside this class.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("oracle.dbtools.raptor.scriptrunner.commands.liquibase.messages");

	private Messages() {
	}

	/**
	 * The text of the key; a missing key gives the key between exclamation marks.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
