/*
 * Emits the CREATE action for directory statements, and is chosen only when the database is an
 * OracleDatabaseV2 and the statement is a CreateDirectoryStatement.
 */
package liquibase.ext.ora.createoracledirectory;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateDirectoryGenerator
	extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> 
{
	  @Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) 
	  {
	    // This tests OracleDatabaseV2, whereas the job and drop generators test OracleDatabase.
	    return    (database instanceof OracleDatabaseV2) 
	    		&& (statement instanceof CreateDirectoryStatement);
	  }
	 

	@Override
	public ACTIONS createOrDrop() 
	{
		return ACTIONS.CREATE;
	}
}
