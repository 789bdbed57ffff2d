/*
 * Registers createOracleTypeSpec; the drop strips _SPEC, so TYPE_SPEC gives DROP TYPE with the
 * owner prefix.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleTypeSpec", description = "Create oracle type spec", priority = 1)
public class CreateTypeSpecChange extends CreateOracleObjectChange {

	public CreateTypeSpecChange() {
		super("TYPE_SPEC");
	}
}
