/*
 * Registers createOracleDimension; its DDL runs as given, since DIMENSION is not a CREATE OR
 * REPLACE type.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleDimension", description = "Create oracle dimension", priority = 1)
public class CreateDimensionChange extends CreateOracleObjectChange {

	public CreateDimensionChange() {
		super("DIMENSION");
	}
}
