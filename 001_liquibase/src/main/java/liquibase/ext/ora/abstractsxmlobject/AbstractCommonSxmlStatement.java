package liquibase.ext.ora.abstractsxmlobject;

import liquibase.ext.ora.statement.AbstractOracleStatement;

/**
 * Statement of an object given by its SXML document.
 */
public abstract class AbstractCommonSxmlStatement extends AbstractOracleStatement {

}
