/*
 * Marker statement type that RollbackOracleSxmlGenerator requires; adds no members.
 */
package liquibase.ext.ora.rollback;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class RollbackOracleSxmlStatement extends AbstractCommonSxmlStatement {

}
