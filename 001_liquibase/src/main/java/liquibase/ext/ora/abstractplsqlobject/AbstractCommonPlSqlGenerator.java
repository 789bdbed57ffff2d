package liquibase.ext.ora.abstractplsqlobject;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * Shared generator of the PL/SQL-side objects: CREATE runs the source (as CREATE OR REPLACE when
 * the statement asks to replace and the type takes it), DROP drops the object by its type.
 */
public abstract class AbstractCommonPlSqlGenerator<StatementType extends SqlStatement>
	extends AbstractSqlGenerator<AbstractCommonPlSqlStatement> {

	/**
	 * For a particular class implementation this defines what to do CREATE or DROP
	 */
	protected static enum ACTIONS {
		CREATE, DROP
	}

	/**
	 * The action of this generator; null is taken as CREATE.
	 */
	public abstract ACTIONS createOrDrop();

	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain chain) {
		// As for the SXML objects, a non-Oracle database gets no SQL.
		if (!(database instanceof OracleDatabase)) {
			return null;
		}
		String sql = ACTIONS.DROP.equals(createOrDrop()) ? getDropSql(statement, database)
				: getCreateSql(statement);
		return new Sql[] { new UnparsedSql(sql, new DatabaseObject[0]) };
	}

	/**
	 * The object types that take CREATE OR REPLACE, after their optional keywords.
	 */
	private static final String REPLACEABLE = "((NON)?EDITIONABLE\\s+|PUBLIC\\s+)*(DIRECTORY|FUNCTION|PROCEDURE|PACKAGE|TYPE|TRIGGER|SYNONYM|VIEW|LIBRARY|JAVA|CONTEXT)\\b";

	private String getCreateSql(AbstractCommonPlSqlStatement statement) {
		String source = statement.getSource().trim();
		// The Generator writes DDL without the CREATE OR REPLACE that the database gave it.
		if (source.matches("(?is)" + REPLACEABLE + ".*")) {
			source = "CREATE " + source;
		}
		if (statement.isReplaceIfExists()) {
			source = source.replaceFirst("(?is)^CREATE\\s+(?=" + REPLACEABLE + ")", "CREATE OR REPLACE ");
		}
		return source;
	}

	private String getDropSql(AbstractCommonPlSqlStatement statement, Database database) {
		String type = statement.getObjectType().toUpperCase().replaceFirst("_SPEC$", "").replace("DB_", "DATABASE ")
				.replace('_', ' ');
		String name = database.escapeObjectName(statement.getObjectName(), Table.class);
		// directories, public synonyms and database links are named without a schema
		if (statement.getOwnerName() != null && !type.matches("DIRECTORY|PUBLIC .*|DATABASE LINK")) {
			name = database.escapeObjectName(statement.getOwnerName(), Schema.class) + "." + name;
		}
		if (type.equals("JOB")) {
			return "BEGIN DBMS_SCHEDULER.DROP_JOB(job_name => '" + database.escapeStringForDatabase(name)
					+ "', force => TRUE); END;";
		}
		return "DROP " + type + " " + name;
	}

	@Override
	public abstract boolean supports(AbstractCommonPlSqlStatement statement, Database database);

	@Override
	public ValidationErrors validate(AbstractCommonPlSqlStatement statement, Database database,
			SqlGeneratorChain chain) {
		ValidationErrors validationErrors = new ValidationErrors();
		validationErrors.checkRequiredField("objectName", statement.getObjectName());
		if (!ACTIONS.DROP.equals(createOrDrop())) {
			validationErrors.checkRequiredField("source", statement.getSource());
		}
		return validationErrors;
	}
}
