package liquibase.ext.ora.abstractplsqlobject;

import liquibase.ext.ora.statement.AbstractOracleStatement;

/**
 * Statement of a PL/SQL-side object; the source type says how to read the source (STRING, FILE
 * or URL).
 */
public abstract class AbstractCommonPlSqlStatement extends AbstractOracleStatement {

	private String sourceType;

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}
