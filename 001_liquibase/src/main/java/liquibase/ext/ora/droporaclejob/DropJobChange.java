/*
 * Describes dropping an Oracle job. It turns its name, owner and source into one DropJobStatement,
 * with change set id, file and author copied when available. Rollback is declared unsupported, so
 * no inverse exists.
 */
package liquibase.ext.ora.droporaclejob;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleJob", description = "Drop oracle JOB", priority= 1)
public class DropJobChange 
	extends AbstractCommonPlSqlChange 
{
	/**
	 * Sets the object type to TRIGGER, while the DropJobStatement it builds reports JOB.
	 */
	public DropJobChange() {
		setObjectType("TRIGGER");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Job {0} dropped", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) 
	{
		DropJobStatement statement = new DropJobStatement();
		statement.setObjectName(getObjectName());
		statement.setObjectOwner(getOwnerName());
		statement.setSource(getSource());

		if (getChangeSet() != null) {
			statement.setId(getChangeSet().getId());
			statement.setFile(getChangeSet().getFilePath());
			statement.setAuthor(getChangeSet().getAuthor());
		}
		
		return new SqlStatement[] { statement };
	}
	
    /**
     * Always false for every database; dropping a job here cannot be rolled back.
     */
    @Override
    public boolean supportsRollback(Database database) {
    	return false;
    }
	
    /**
     * Returns null instead of an empty array.
     */
    protected Change[] createInverses() {
    	return null;
    }
}
