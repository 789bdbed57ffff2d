package liquibase.ext.ora.abstractplsqlobject;

import liquibase.ext.ora.change.AbstractOracleChange;

/**
 * A change of a PL/SQL-side object (directory, job, procedure, script) given by its source.
 */
public abstract class AbstractCommonPlSqlChange extends AbstractOracleChange {

	private String sourceType;

	public AbstractCommonPlSqlChange() {
	}

	public AbstractCommonPlSqlChange(AbstractOracleChange change) {
		super(change);
		if (change instanceof AbstractCommonPlSqlChange) {
			sourceType = ((AbstractCommonPlSqlChange) change).sourceType;
		}
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}
