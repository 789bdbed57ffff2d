/*
 * Describes an Oracle directory creation step. It turns its object name, owner and source into a
 * single CreateDirectoryStatement for execution. For rollback it builds a DropDirectoryChange with
 * the same name, owner and source as its inverse. Both paths copy the change set's id, file path
 * and author only when a change set is attached.
 */
package liquibase.ext.ora.createoracledirectory;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporacledirectory.DropDirectoryChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleDirectory", description = "Create oracle diretory", priority= 1)
public class CreateDirectoryChange extends AbstractCommonPlSqlChange {
    /**
     * Fixes the object type to DIRECTORY for every instance; the statement built below reports the
     * same type.
     */
    public CreateDirectoryChange() {
        setObjectType("DIRECTORY");
    }

    public String getConfirmationMessage() {
        return MessageFormat.format("Directory {0} created", getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        CreateDirectoryStatement stmt = new CreateDirectoryStatement();
        stmt.setObjectName(getObjectName());
        stmt.setObjectOwner(getOwnerName());
        // Replace-if-exists is always turned on for creation; the drop path never sets it.
        stmt.setReplaceIfExists(true);
        stmt.setSource(getSource());
        
        // Without an attached change set, the statement is left with no id, file or author.
        if (getChangeSet() != null) {
            stmt.setId(getChangeSet().getId());
            stmt.setFile(getChangeSet().getFilePath());
            stmt.setAuthor(getChangeSet().getAuthor());
        }

        return new SqlStatement[] { stmt };
    }
    
    /**
     * The inverse targets the same directory and owner; unlike the statement, it also receives the
     * change set object itself, not just its identifying fields.
     */
    protected Change[] createInverses() {
        DropDirectoryChange inverse = new DropDirectoryChange();
        inverse.setObjectName(getObjectName());
        inverse.setOwnerName(getOwnerName());
        inverse.setSource(getSource());
        
        if (getChangeSet() != null) {
            inverse.setChangeSet(getChangeSet());
            inverse.setId(getChangeSet().getId());
            inverse.setFile(getChangeSet().getFilePath());
            inverse.setAuthor(getChangeSet().getAuthor());
        }
        
        return new Change[] { inverse } ;
    }
}
