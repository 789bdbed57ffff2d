/*
 * Runs Oracle extension statements itself and passes every other statement to the parent Jdbc
 * executor. For an Oracle statement it generates the SQL, runs each piece on the underlying JDBC
 * connection and reports the result. The leading text of each piece decides which message is
 * reported: a fixed success message for action log records, a reworded result for comment drops,
 * or the plain query result. A failure is reported against the statement's file and then rethrown.
 */
package liquibase.executor.jvm;

import java.util.List;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.ext.ora.statement.AbstractOracleStatement;
import liquibase.ext.ora.statement.DropCommentStatement;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.actionlogging.ActionLogTableManager;
import oracle.dbtools.raptor.liquibase.core.LiquibaseActions;
import oracle.dbtools.raptor.liquibase.util.QueryUtils;

/**
 * Jdbc executor that runs Oracle extension statements itself and reports
 * their results; all other statements go to the default Jdbc executor.
 */
public class SqlClExecutor extends JdbcExecutor {
	
	@Override
	public void execute(SqlStatement stmt, List<SqlVisitor> sqlVisitors)
			throws DatabaseException {
		if (stmt instanceof AbstractOracleStatement) {
			LiquibaseActions.log("Executing with the 'SqlCl-jdbc' executor",this.getClass());
			//process Oracle changes
			Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(stmt,
					database);
			// A null array means the generator produced nothing, so nothing runs and the object is
			// reported as unchanged.
			if (sqls == null )
			{
				LiquibaseActions.report("No SQL to execute object not changed.",this.getClass());
				return;			
			}
			for (Sql sql : sqls) {
				// A null entry gets the same report, but the remaining entries still run.
				if (sql == null )
				{
					LiquibaseActions.report("No SQL to execute object not changed.",this.getClass());
				    continue;			
				}
				LiquibaseActions.log(sql.toSql(),this.getClass());
				// determine type of action and report
				ActionLogTableManager tm = new ActionLogTableManager(database);
				try {
					String testString = null;
					try
					{
						// If the SQL is shorter than the marker, substring throws and testString
						// stays null, so neither marker matches and the SQL takes the ordinary
						// branch.
						testString = sql.toString().substring(0,tm.addLogRecordComment.length());
					}
					catch (Exception e )
					{
						// dont care ignore
					}
					if (tm.addLogRecordComment.equals(testString) || tm.delLogRecordComment.equals(testString))
					{
						//execute SQL statement but report simple result
						QueryUtils.runSqlReturnResult(sql.toSql(),
								((JdbcConnection) database.getConnection()).getUnderlyingConnection() ,
								false);
						// The query's own result is dropped, and only the manager's fixed success
						// message is shown.
						LiquibaseActions.report(tm.LogActionSuccessMessage,this.getClass());
					} else if (stmt instanceof DropCommentStatement) {
						//execute but change message slightly
						String result = QueryUtils.runSqlReturnResult(sql.toSql(),
								((JdbcConnection) database.getConnection()).getUnderlyingConnection() ,	
								false).replaceAll("created", "dropped");
						// For example, a result of "Comment created" is reported as "Comment
						// dropped".
						LiquibaseActions.report(result,this.getClass());
					} else {
						// execute and show better looking output
						LiquibaseActions.report(QueryUtils.runSqlReturnResult(sql.toSql(),
								 ((JdbcConnection) database.getConnection()).getUnderlyingConnection() ,
								false),this.getClass());
					}
					
				} catch (Exception e) {
					// The cast holds because this branch is reached only for Oracle statements.
					// The error is reported with the statement's file, then rethrown so the caller
					// sees the failure.
					LiquibaseActions.report(e,this.getClass(),((AbstractOracleStatement)stmt).getFile());
					throw e;
				}
			}
			// Oracle statements end here, so sqlVisitors are never applied to them.
			return;
			
		} else {
			super.execute(stmt, sqlVisitors);			
		}
	}

	@Override
	public String getName() {
		// Uses the default executor's name, with a high priority so that a lookup by this name
		// prefers this executor.
		return "jdbc";
	}


	@Override
	public int getPriority() {
		return 999;
	}

}
