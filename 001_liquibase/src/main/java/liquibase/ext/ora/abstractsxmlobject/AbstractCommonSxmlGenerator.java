package liquibase.ext.ora.abstractsxmlobject;

import java.util.Arrays;
import java.util.HashMap;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;

import oracle.dbtools.raptor.liquibase.actionlogging.ActionLogTableManager;
import oracle.dbtools.raptor.liquibase.generator.MetadataSqlGenerator;

public abstract class AbstractCommonSxmlGenerator<StatementType extends SqlStatement>
    extends AbstractSqlGenerator<AbstractCommonSxmlStatement> {

	/**
	 * Maps metadata type names to the keywords used in DDL, for example "TYPE_BODY" becomes "TYPE
	 * BODY".
	 */
	protected static final HashMap<String, String> typeChanges = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("PACKAGE SPEC", "PACKAGE");
			put("TYPE_SPEC", "TYPE");
			put("TYPE_BODY", "TYPE BODY");
			put("MATERIALIZED_VIEW_LOG", "MATERIALIZED VIEW LOG");
			put("MATERIALIZED_VIEW", "MATERIALIZED VIEW");
			put("DB_LINK", "DATABASE LINK");
		}
	};

	/**
	 * For a particular class implementation this defines what to do CREATE or
	 * DROP
	 */
	protected static enum ACTIONS {
		CREATE, DROP
	}

	/**
	 * For a particular class implementation this defines what to do CREATE or
	 * DROP
	 * 
	 * @return one of the actions defined in this class in the enumeration
	 *         {@link ACTIONS}
	 */
	public abstract ACTIONS createOrDrop();

	/**
	 * Generates the create or drop SQL from the SXML metadata, followed by the
	 * action log statement when there is one.
	 */
	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement statement,
			Database database, SqlGeneratorChain chain) {
		// On a non-Oracle database this generator returns null, and the executor then reports that
		// no SQL ran.
		if (!(database instanceof OracleDatabase)) {
			return null;
		}
		Sql[] sqls = null;
		if (createOrDrop().equals(ACTIONS.CREATE)) {
			sqls = MetadataSqlGenerator.getCreateSqlSxml(statement, database);
		} else {
			sqls = MetadataSqlGenerator.getDropSqlSxml(statement, database);
		}
		if (sqls == null) {
			return null;
		}
		String actionLogging;
		try {
			ActionLogTableManager tm = new ActionLogTableManager(database);
			// set up log SQL statement
			actionLogging = tm.getActionLogSql(statement, sqls[0].toSql());
		} catch (DatabaseException e) {
			// If the log manager cannot be set up, the change keeps its SQL without the log entry;
			// the executor, which sets up the log manager itself, then reports the error.
			actionLogging = null;
		}
		if (actionLogging != null && !actionLogging.trim().isEmpty()) {
			// The log statement is appended last so it runs after the create or drop succeeds; for
			// example, two statements become three.
			sqls = Arrays.copyOf(sqls, sqls.length + 1);
			sqls[sqls.length - 1] = new UnparsedSql(actionLogging, new DatabaseObject[0]);
		}
		return sqls;
	}

	@Override
	public abstract boolean supports(AbstractCommonSxmlStatement statement,
			Database database);

	@Override
	public ValidationErrors validate(AbstractCommonSxmlStatement statement,
			Database database, SqlGeneratorChain chain) {
		ValidationErrors validationErrors = new ValidationErrors();

		validationErrors.checkRequiredField("objectName",
				statement.getObjectName());
		validationErrors.checkRequiredField("ownerName",
				statement.getOwnerName());
		validationErrors.checkRequiredField("source", statement.getSource());

		return validationErrors;
	}

}
