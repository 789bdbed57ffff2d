package liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.statement.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.statement.RollbackOraclePlSqlStatement;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;

public class RollbackOraclePlSqlGenerator
        extends
            AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {
    /**
     * The action is stored in a field between generateSql and createOrDrop, so one instance must
     * not serve two statements at the same time.
     */
    AbstractCommonPlSqlGenerator.ACTIONS act;

    @Override
    public AbstractCommonPlSqlGenerator.ACTIONS createOrDrop() {
        return act;
    }

    @Override
    public Sql[] generateSql(final AbstractCommonPlSqlStatement stmt, final Database database,
        final SqlGeneratorChain chain) {
        if (database instanceof OracleDatabase) {
            // a source means the object is recreated, no source means it is dropped
            final String sxml = stmt.getSource();
            // Recreating during rollback has to replace the object that is already there.
            stmt.setReplaceIfExists(true);
            // An empty source counts the same as a null one and leads to DROP.
            if (sxml != null && !sxml.equalsIgnoreCase("")) {
                act = AbstractCommonPlSqlGenerator.ACTIONS.CREATE;
            } else {
                act = AbstractCommonPlSqlGenerator.ACTIONS.DROP;
            }
            // The parent reads createOrDrop, so act has to be set before this call.
            return super.generateSql(stmt, database, chain);
        }
        return null;
    }

    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        return (database instanceof OracleDatabase) && (statement instanceof RollbackOraclePlSqlStatement);
    }

}
