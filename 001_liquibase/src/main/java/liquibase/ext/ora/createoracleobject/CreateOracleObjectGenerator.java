/*
 * Turns each CreateOracleObjectStatement into its source DDL on Oracle databases, through the
 * shared generator's CREATE path.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateOracleObjectGenerator extends AbstractCommonPlSqlGenerator<CreateOracleObjectStatement> {

	@Override
	public ACTIONS createOrDrop() {
		// CREATE, so validation requires the source as well as the object name, and the source is
		// run as DDL.
		return ACTIONS.CREATE;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return database instanceof OracleDatabase && statement instanceof CreateOracleObjectStatement;
	}
}
