/*
 * Builds a drop-procedure statement straight from its change, copying the same fields that
 * AbstractOracleChange.fill sets on other statements.
 */
package liquibase.ext.ora.statement;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.change.DropProcedureChange;

/**
 * Drops the procedure that the change names.
 */
public class DropProcedureStatement extends AbstractCommonPlSqlStatement {

	public DropProcedureStatement(DropProcedureChange change) {
		setObjectName(change.getObjectName());
		setObjectOwner(change.getOwnerName());
		setObjectType(change.getObjectType());
		setSource(change.getSource());
		// Without a change set, id, file and author stay null, as they do in fill.
		if (change.getChangeSet() != null) {
			setId(change.getChangeSet().getId());
			setFile(change.getChangeSet().getFilePath());
			setAuthor(change.getChangeSet().getAuthor());
		}
	}
}
