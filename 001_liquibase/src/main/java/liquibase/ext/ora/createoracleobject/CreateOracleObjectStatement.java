/*
 * Marker statement that routes the createOracle* changes to CreateOracleObjectGenerator.
 */
package liquibase.ext.ora.createoracleobject;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateOracleObjectStatement extends AbstractCommonPlSqlStatement {

}
