package oracle.dbtools.raptor.liquibase.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import liquibase.ext.ora.utils.StringUtils;
import liquibase.logging.LogService;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Where the Liquibase extensions write while an lb command runs. report() is for the user (the
 * script output) and the update log; log() is for the update log and Liquibase's log only. The lb
 * command sets the context for each command, which also clears the log stream and the parameters
 * that OracleDatabaseV2 sets.
 */
public class LiquibaseActions {

	private static ScriptRunnerContext context;
	private static OutputStream out;
	private static final Properties parameters = new Properties();

	public static synchronized void setContext(ScriptRunnerContext ctx) {
		context = ctx;
		out = null;
		parameters.clear();
	}

	public static ScriptRunnerContext getContext() {
		return context;
	}

	public static synchronized void setOutWriter(OutputStream stream) {
		out = stream;
	}

	public static void setParameter(String name, boolean value) {
		parameters.setProperty(name, String.valueOf(value));
	}

	/**
	 * False unless the parameter was set to true.
	 */
	public static boolean getBoolenParameter(String name) {
		return Boolean.parseBoolean(parameters.getProperty(name));
	}

	public static void log(String message, Class<?> source) {
		LogService.getLog(source).debug(message);
		toLog(message);
	}

	public static void log(Exception e, Class<?> source) {
		LogService.getLog(source).debug(e.getMessage(), e);
		toLog(StringUtils.exceptionToString(e));
	}

	public static void report(String message, Class<?> source) {
		ScriptRunnerContext ctx = context;
		if (ctx != null) {
			ctx.write(message + "\n");
		}
		log(message, source);
	}

	/**
	 * Reports a failure together with the changelog file it came from, when that is known.
	 */
	public static void report(Exception e, Class<?> source, String file) {
		report((file == null ? "" : file + ": ") + e.getMessage(), source);
	}

	private static synchronized void toLog(String message) {
		if (out == null) {
			return;
		}
		try {
			out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			LogService.getLog(LiquibaseActions.class).warning("Cannot write the update log: " + e.getMessage());
		}
	}
}
