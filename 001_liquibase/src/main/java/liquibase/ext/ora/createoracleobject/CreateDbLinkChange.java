/*
 * Registers createOracleDbLink; a drop of type DB_LINK is written as DROP DATABASE LINK, named
 * without a schema.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.change.DatabaseChange;

@DatabaseChange(name = "createOracleDbLink", description = "Create oracle db link", priority = 1)
public class CreateDbLinkChange extends CreateOracleObjectChange {

	public CreateDbLinkChange() {
		super("DB_LINK");
	}
}
