/*
 * Describes the creation of an Oracle job. It packs its name, owner and source into one
 * CreateJobStatement, with replace-if-exists on. For rollback it supplies a DropJobChange for the
 * same job. Change set id, file path and author are copied onto both only when a change set is
 * attached.
 */
package liquibase.ext.ora.createoraclejob;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.droporaclejob.DropJobChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "createOracleJob", description = "CREATE ORACLE JOB", priority= 1)
public class CreateJobChange 
	extends AbstractCommonPlSqlChange 
{

	  /**
	   * Every instance gets the JOB object type, which matches the type reported by
	   * CreateJobStatement.
	   */
	  public CreateJobChange() 
	  {
	    setObjectType("JOB");
	  }
	 
	  public String getConfirmationMessage() 
	  {
	    return MessageFormat.format("Job {0} Created", getObjectName());
	  }
	 
	  public SqlStatement[] generateStatements(Database database) 
	  {
	    CreateJobStatement stmt = new CreateJobStatement();
	    stmt.setObjectName(getObjectName());
	    stmt.setObjectOwner(getOwnerName());
	    // Always requested on creation, so a job whose name already exists is not treated
	    // differently by this change.
	    stmt.setReplaceIfExists(true);
	    stmt.setSource(getSource());
	    
	    // With no change set attached, the statement keeps no id, file or author.
	    if (getChangeSet() != null) 
	    {
	      stmt.setId(getChangeSet().getId());
	      stmt.setFile(getChangeSet().getFilePath());
	      stmt.setAuthor(getChangeSet().getAuthor());
	    }

	    return new SqlStatement[] { stmt };
	  }
	  
	  /**
	   * The inverse drops the job named here, under the same owner and source, and is handed the
	   * change set object as well as its id, file and author.
	   */
	  protected Change[] createInverses() 
    {
      DropJobChange inverse = new DropJobChange();
      inverse.setObjectName(getObjectName());
      inverse.setOwnerName(getOwnerName());
      inverse.setSource(getSource());
      
      if (getChangeSet() != null) 
      {
        inverse.setChangeSet(getChangeSet());
        inverse.setId(getChangeSet().getId());
        inverse.setFile(getChangeSet().getFilePath());
        inverse.setAuthor(getChangeSet().getAuthor());
      }
      
      return new Change[] { inverse } ;
    }
}
