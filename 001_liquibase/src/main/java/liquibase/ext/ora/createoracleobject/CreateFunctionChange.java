/*
 * Registers createOracleFunction; FUNCTION source without CREATE gets it, plus OR REPLACE when
 * replaceIfExists is true.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleFunction", description = "Create oracle function", priority = 1)
public class CreateFunctionChange extends CreateOracleObjectChange {

	public CreateFunctionChange() {
		super("FUNCTION");
	}
}
