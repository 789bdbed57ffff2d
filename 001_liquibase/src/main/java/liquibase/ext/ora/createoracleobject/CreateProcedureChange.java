/*
 * Registers createOracleProcedure; PROCEDURE source that lacks CREATE is prefixed with it before
 * it runs.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleProcedure", description = "Create oracle procedure", priority = 1)
public class CreateProcedureChange extends CreateOracleObjectChange {

	public CreateProcedureChange() {
		super("PROCEDURE");
	}
}
