package liquibase.ext.ora.statement;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * A script to run as it is; RunOracleScriptGenerator reads it by its source type.
 */
public class RunOracleScriptStatement extends AbstractCommonPlSqlStatement {

}
