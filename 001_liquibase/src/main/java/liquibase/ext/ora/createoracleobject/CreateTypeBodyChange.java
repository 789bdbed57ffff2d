/*
 * Registers createOracleTypeBody; TYPE_BODY drops as DROP TYPE BODY, and TYPE source takes OR
 * REPLACE.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleTypeBody", description = "Create oracle type body", priority = 1)
public class CreateTypeBodyChange extends CreateOracleObjectChange {

	public CreateTypeBodyChange() {
		super("TYPE_BODY");
	}
}
