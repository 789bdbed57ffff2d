package liquibase.ext.ora.utils;

import oracle.dbtools.raptor.liquibase.core.LiquibaseActions;

/**
 * Reports elapsed times: split gives the time since the previous split (or the start), end the
 * time since the start.
 */
public class StopWatch {

	private final long start = System.currentTimeMillis();
	private long last = start;

	public void split(String label) {
		long now = System.currentTimeMillis();
		LiquibaseActions.report(label + ": " + (now - last) + " ms", getClass());
		last = now;
	}

	public void end(String label) {
		LiquibaseActions.report(label + ": " + (System.currentTimeMillis() - start) + " ms", getClass());
	}
}
