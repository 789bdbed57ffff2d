/*
 * Registers createOraclePublicSynonym; its drop is DROP PUBLIC SYNONYM without owner, and PUBLIC
 * SYNONYM takes OR REPLACE.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOraclePublicSynonym", description = "Create oracle public synonym", priority = 1)
public class CreatePublicSynonymChange extends CreateOracleObjectChange {

	public CreatePublicSynonymChange() {
		super("PUBLIC_SYNONYM");
	}
}
