/*
 * Generates the SQL of each CreateSxmlObjectStatement on Oracle databases through the shared SXML
 * generator, with the action fixed to CREATE.
 */
package liquibase.ext.ora.createsxmlobject;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlGenerator;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class CreateSxmlObjectGenerator extends AbstractCommonSxmlGenerator<CreateSxmlObjectStatement> {

	@Override
	public ACTIONS createOrDrop() {
		// CREATE only; undoing the object is left to the RollbackOracleSxmlChange that the change
		// builds as its inverse.
		return ACTIONS.CREATE;
	}

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		return database instanceof OracleDatabase && statement instanceof CreateSxmlObjectStatement;
	}
}
