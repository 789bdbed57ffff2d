/*
 * Builds a rollback change for an Oracle PL/SQL object by copying the changeset, object name,
 * type, owner and saved source from an existing AbstractCommonPlSqlChange. Running it yields a
 * single RollbackOraclePlSqlStatement, passed through fill, which RollbackOraclePlSqlGenerator
 * turns into SQL.
 */
package liquibase.ext.ora.rollback;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name="rollbackOraclePlSqlChange", //
	description = "Rollback PlSql Object", //
	priority = 1)
public class RollbackOraclePlSqlChange extends AbstractCommonPlSqlChange {


    public RollbackOraclePlSqlChange() {
        super();
    }
    
    /**
     * Id, file and author come from the copied changeset only when it is non-null; otherwise they
     * stay unset.
     */
    public RollbackOraclePlSqlChange(AbstractCommonPlSqlChange change) {
        super();
        
        setChangeSet(change.getChangeSet());
        setObjectName(change.getObjectName());
        setObjectType(change.getObjectType());
        setOwnerName(change.getOwnerName());
        setSource(change.getSource());
        
        if (getChangeSet() != null) {	  	
        	setId(getChangeSet().getId());
    		setFile(getChangeSet().getFilePath());
    		setAuthor(getChangeSet().getAuthor());
    	}
    }
    
    public String getConfirmationMessage() {
    	return MessageFormat.format("Rollback completed successfully for {0} {1}", getSourceType(), getObjectName());
    }

    @Override
	public SqlStatement[] generateStatements(Database database) {
		return new SqlStatement[]{fill(new RollbackOraclePlSqlStatement())};
	}

	@Override
	public boolean supportsRollback(Database database) {
		// A rollback change cannot itself be rolled back.
		return false;
	}

	protected Change[] createInverses() {
		return null;
	}

}
