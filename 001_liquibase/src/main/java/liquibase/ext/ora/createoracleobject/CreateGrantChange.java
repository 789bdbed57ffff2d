/*
 * Registers createOracleGrant for OBJECT_GRANT; a grant has no object of its own, so no rollback.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleGrant", description = "Create oracle object grant", priority = 1)
public class CreateGrantChange extends CreateOracleObjectChange {

	public CreateGrantChange() {
		super("OBJECT_GRANT");
	}
}
