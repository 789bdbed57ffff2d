/*
 * Drops procedures through the shared PL/SQL generator's DROP path on Oracle, which needs the
 * object name but no source.
 */
package liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.statement.DropProcedureStatement;

public class DropProcedureGenerator extends AbstractCommonPlSqlGenerator<DropProcedureStatement> {

	@Override
	public ACTIONS createOrDrop() {
		// DROP: validation skips the source; type PROCEDURE, owner HR and name P1 give DROP
		// PROCEDURE HR.P1, before any quoting by escapeObjectName.
		return ACTIONS.DROP;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return database instanceof OracleDatabase && statement instanceof DropProcedureStatement;
	}
}
