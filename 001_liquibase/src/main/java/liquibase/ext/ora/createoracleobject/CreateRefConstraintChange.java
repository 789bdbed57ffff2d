/*
 * Registers createOracleRefConstraint; REF_CONSTRAINT is in the no-rollback list with CONSTRAINT
 * and OBJECT_GRANT, so no inverse.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleRefConstraint", description = "Create oracle ref constraint", priority = 1)
public class CreateRefConstraintChange extends CreateOracleObjectChange {

	public CreateRefConstraintChange() {
		super("REF_CONSTRAINT");
	}
}
