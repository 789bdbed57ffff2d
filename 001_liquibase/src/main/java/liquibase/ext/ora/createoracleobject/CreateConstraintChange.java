/*
 * Registers the createOracleConstraint change; a CONSTRAINT change runs its DDL and has no
 * rollback.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleConstraint", description = "Create oracle constraint", priority = 1)
public class CreateConstraintChange extends CreateOracleObjectChange {

	public CreateConstraintChange() {
		super("CONSTRAINT");
	}
}
