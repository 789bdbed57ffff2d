/*
 * Registers createOraclePackageBody; PACKAGE_BODY drops as DROP PACKAGE BODY, and PACKAGE source
 * takes OR REPLACE.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOraclePackageBody", description = "Create oracle package body", priority = 1)
public class CreatePackageBodyChange extends CreateOracleObjectChange {

	public CreatePackageBodyChange() {
		super("PACKAGE_BODY");
	}
}
