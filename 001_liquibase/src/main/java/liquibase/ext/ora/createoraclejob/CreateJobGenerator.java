/*
 * Emits the CREATE action for job statements, and is selected only when the database is an
 * OracleDatabase and the statement is a CreateJobStatement.
 */
package liquibase.ext.ora.createoraclejob;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateJobGenerator 
	extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> 
{
	@Override
	  public ACTIONS createOrDrop() 
	  {
	    return ACTIONS.CREATE;
	  }

	  @Override
	  public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
	    // Both checks must hold; any other statement type or database makes this generator
	    // decline.
	    return (database instanceof OracleDatabase) && (statement instanceof CreateJobStatement);
	  }
}
