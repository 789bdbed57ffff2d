package liquibase.database.ext;

import java.io.OutputStream;
import java.util.List;

import liquibase.database.core.OracleDatabase;
import liquibase.exception.LiquibaseException;
import liquibase.ext.ora.statement.AbstractOracleStatement;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.core.LiquibaseActions;

/**
 * The Oracle database as the lb command uses it: chosen over Liquibase's own Oracle support, with
 * a switch for schema-qualified output and an update log that receives the SQL of each change.
 */
public class OracleDatabaseV2 extends OracleDatabase {

	@Override
	public int getPriority() {
		return super.getPriority() + 5;
	}

	/**
	 * Whether generated SQL names the default schema; the Oracle script changes read it as the
	 * "emit_schema" parameter.
	 */
	public void includeSchema(boolean include) {
		setOutputDefaultSchema(include);
		setOutputDefaultCatalog(include);
		LiquibaseActions.setParameter("emit_schema", include);
	}

	/**
	 * The update log: the SQL of each change and the outcome of the Oracle changes go there.
	 */
	public void setOutWriter(OutputStream out) {
		LiquibaseActions.setOutWriter(out);
	}

	/**
	 * Logs the SQL of the statements before running them. SqlClExecutor logs the Oracle statements
	 * itself, as it runs them.
	 */
	@Override
	public void execute(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
		for (SqlStatement statement : statements) {
			if (!(statement instanceof AbstractOracleStatement)) {
				for (Sql sql : SqlGeneratorFactory.getInstance().generateSql(statement, this)) {
					LiquibaseActions.log(sql.toSql() + sql.getEndDelimiter(), getClass());
				}
			}
		}
		super.execute(statements, sqlVisitors);
	}
}
