/*
 * Registers createOraclePackageSpec; the drop strips the _SPEC suffix, so PACKAGE_SPEC gives DROP
 * PACKAGE.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOraclePackageSpec", description = "Create oracle package spec", priority = 1)
public class CreatePackageSpecChange extends CreateOracleObjectChange {

	public CreatePackageSpecChange() {
		super("PACKAGE_SPEC");
	}
}
