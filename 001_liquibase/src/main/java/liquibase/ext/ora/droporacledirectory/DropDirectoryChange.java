/*
 * Describes the removal of an Oracle directory. It turns its name, owner and source into one
 * DropDirectoryStatement, adding change set id, file and author when a change set is attached. It
 * declares rollback unsupported and offers no inverse.
 */
package liquibase.ext.ora.droporacledirectory;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleDirectory", description = "Drop oracle directory", priority= 1)
public class DropDirectoryChange extends AbstractCommonPlSqlChange {
    public DropDirectoryChange() {
        setObjectType("DIRECTORY");
    }

    public String getConfirmationMessage() {
        return MessageFormat.format("Directory {0} dropped", getObjectName());
    }
    
    public SqlStatement[] generateStatements(Database database)
    {
    	DropDirectoryStatement statement = new DropDirectoryStatement();
    	statement.setObjectName(getObjectName());
    	statement.setObjectOwner(getOwnerName());
    	// No replace-if-exists flag is set here, unlike the create changes.
    	statement.setSource(getSource());
    	
        if (getChangeSet() != null) {
            statement.setId(getChangeSet().getId());
            statement.setFile(getChangeSet().getFilePath());
            statement.setAuthor(getChangeSet().getAuthor());
        }
    	
    	return new SqlStatement[] {statement};
    }
    
    /**
     * Always false, so this change cannot be undone; the inverse is null accordingly.
     */
    @Override
    public boolean supportsRollback(Database database) {
    	return false;
    }
    
    /**
     * Returns null rather than an empty array.
     */
    protected Change[] createInverses() {
    	return null;
    }
}
