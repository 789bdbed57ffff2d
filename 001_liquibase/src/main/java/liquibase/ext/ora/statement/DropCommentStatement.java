package liquibase.ext.ora.statement;

/**
 * Drops a comment; SqlClExecutor reports its outcome as "dropped".
 */
public class DropCommentStatement extends AbstractOracleStatement {

}
