/*
 * Marker statement type that RollbackOraclePlSqlGenerator requires; adds no members.
 */
package liquibase.ext.ora.rollback;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class RollbackOraclePlSqlStatement extends AbstractCommonPlSqlStatement {

}
