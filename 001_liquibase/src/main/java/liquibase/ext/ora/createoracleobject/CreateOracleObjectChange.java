package liquibase.ext.ora.createoracleobject;

import java.text.MessageFormat;
import java.util.Arrays;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.rollback.RollbackOraclePlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * The createOracle* changes that the Generator writes for the types it captures as DDL: the source
 * is that DDL. Each subclass names one object type.
 */
public abstract class CreateOracleObjectChange extends AbstractCommonPlSqlChange {

	private Boolean replaceIfExists;

	protected CreateOracleObjectChange(String objectType) {
		setObjectType(objectType);
	}

	public Boolean getReplaceIfExists() {
		return replaceIfExists;
	}

	public void setReplaceIfExists(Boolean replaceIfExists) {
		this.replaceIfExists = replaceIfExists;
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("{0} {1} created", getObjectType(), getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateOracleObjectStatement stmt = fill(new CreateOracleObjectStatement());
		stmt.setReplaceIfExists(Boolean.TRUE.equals(replaceIfExists));
		return new SqlStatement[] { stmt };
	}

	/**
	 * Rollback drops the object (a rollback change without source); constraints and grants have no
	 * object of their own to drop, so they have no rollback.
	 */
	protected Change[] createInverses() {
		if (Arrays.asList("CONSTRAINT", "REF_CONSTRAINT", "OBJECT_GRANT").contains(getObjectType())) {
			return null;
		}
		RollbackOraclePlSqlChange inverse = new RollbackOraclePlSqlChange(this);
		inverse.setSource(null);
		return new Change[] { inverse };
	}
}
