/*
 * Defines the "dropOracleProcedure" change, which fixes the object type to PROCEDURE and turns
 * itself into a single DropProcedureStatement. Its confirmation message names the dropped object.
 */
package liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.statement.DropProcedureStatement;
import liquibase.statement.SqlStatement;

/**
 * Drop a specified stored procedure 
 *
 */
@DatabaseChange(name = "dropOracleProcedure", priority = 1
    , description = "Drop oracle procedure")
public class DropProcedureChange extends AbstractCommonPlSqlChange  {

    public DropProcedureChange() {
        super();
        // Both constructors set the type themselves, so however the change is built, it ends up
        // with type PROCEDURE.
        setObjectType("PROCEDURE");
    }

    public DropProcedureChange(AbstractOracleChange change) {
        super(change);
        setObjectType("PROCEDURE");
    }
    
    @Override
    public SqlStatement[] generateStatements(Database database) {

        return new SqlStatement[]{ new DropProcedureStatement(this) };
    }
    /** 
     * Specify a message to be shown when this change has been executed.
     */
    @Override
    public String getConfirmationMessage() {
        // For object name P1, the message reads "Procedure P1 dropped".
        return MessageFormat.format("Procedure {0} dropped", getObjectName());
    }

    @Override
    protected Change[] createInverses() {
        // No inverse change is built, so no rollback can be derived from this change.
        return null;
    }

}
