/*
 * Registers createOracleSynonym; unlike a public synonym, its drop keeps the owner prefix when one
 * is set.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleSynonym", description = "Create oracle synonym", priority = 1)
public class CreateSynonymChange extends CreateOracleObjectChange {

	public CreateSynonymChange() {
		super("SYNONYM");
	}
}
