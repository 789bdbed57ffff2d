package liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.statement.RunOracleScriptStatement;
import liquibase.statement.SqlStatement;

/**
 * Runs a script given by its source type: the text itself (STRING), a file relative to the
 * script's directory (FILE) or a URL. A script has no rollback.
 */
@DatabaseChange(name = "runOracleScript", description = "Run oracle script", priority = 1)
public class RunOracleScriptChange extends AbstractCommonPlSqlChange {

	public String getConfirmationMessage() {
		return MessageFormat.format("Script {0} ran", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		RunOracleScriptStatement stmt = fill(new RunOracleScriptStatement());
		stmt.setSourceType(getSourceType());
		return new SqlStatement[] { stmt };
	}
}
