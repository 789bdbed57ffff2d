/*
 * Registers createOracleTrigger; TRIGGER source runs as given, gaining CREATE OR REPLACE when
 * replaceIfExists is true.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleTrigger", description = "Create oracle trigger", priority = 1)
public class CreateTriggerChange extends CreateOracleObjectChange {

	public CreateTriggerChange() {
		super("TRIGGER");
	}
}
