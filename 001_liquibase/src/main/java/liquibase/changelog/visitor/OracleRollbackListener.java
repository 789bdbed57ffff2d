/*
 * Sets the validation-failed flag on the change set passed to every change-set and change callback
 * (before running, after running, after rollback, on failure), so a change set that reaches any of
 * these events ends up flagged whether it succeeded or not. The two precondition callbacks do
 * nothing.
 */
package liquibase.changelog.visitor;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.precondition.core.PreconditionContainer;

/**
 * 
 * Marks the change set as failed validation whenever a change or change set
 * is about to run, has run, was rolled back or failed.
 *
 */
public class OracleRollbackListener implements ChangeExecListener {

	@Override
	public void willRun(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.RunStatus runStatus) {
		// The flag is set before execution starts, so it is already true even if no later callback
		// fires for this change set.
		changeSet.setValidationFailed(true);
	}

	@Override
	public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
		changeSet.setValidationFailed(true);
	}

	@Override
	public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
		changeSet.setValidationFailed(true);
	}

	/**
	 * Left empty because these events carry no ChangeSet to flag, so a failed or errored
	 * precondition alone never sets the flag.
	 */
	@Override
	public void preconditionFailed(PreconditionFailedException error, PreconditionContainer.FailOption onFail) {
	}

	@Override
	public void preconditionErrored(PreconditionErrorException error, PreconditionContainer.ErrorOption onError) {
	}

	/**
	 * The per-change overloads flag the owning change set; a change set with several changes is
	 * set repeatedly, with the same result.
	 */
	@Override
	public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
		changeSet.setValidationFailed(true);
	}

	@Override
	public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
		changeSet.setValidationFailed(true);
	}

	@Override
	public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
		changeSet.setValidationFailed(true);
	}

}
