/*
 * Emits the DROP action for job statements, and is selected only when the database is an
 * OracleDatabase and the statement is a DropJobStatement.
 */
package liquibase.ext.ora.droporaclejob;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropJobGenerator 
	extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> 
{
	@Override
	public ACTIONS createOrDrop() 
	{
		return ACTIONS.DROP;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
	    // Any other statement or database makes this generator decline.
	    return    database instanceof OracleDatabase
	    	   && statement instanceof DropJobStatement;
	}
}
