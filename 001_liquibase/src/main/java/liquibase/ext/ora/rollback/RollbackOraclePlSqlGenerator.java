/*
 * Turns a RollbackOraclePlSqlStatement into SQL for an OracleDatabaseV2 by choosing to recreate or
 * drop the object, then handing the statement to the shared base generator. The choice is kept in
 * the act field, and createOrDrop reports whatever the latest generateSql call on this instance
 * stored there.
 */
package liquibase.ext.ora.rollback;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;

public class RollbackOraclePlSqlGenerator
		extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {
	
	/**
	 * Shared across calls on one generator instance; null until generateSql has run against an
	 * OracleDatabaseV2.
	 */
	AbstractCommonPlSqlGenerator.ACTIONS act;
	
	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		if (!(database instanceof OracleDatabaseV2))
			return false;
		
		if (!(statement instanceof RollbackOraclePlSqlStatement))
			return false;
		
		return true;
	}
	
	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement stmt, Database database, SqlGeneratorChain chain) {
		if (database instanceof OracleDatabaseV2) {

			String sxml = stmt.getSource();
			stmt.setReplaceIfExists(true);
			
			// A non-empty saved source selects CREATE; a null or empty source selects DROP.
			if (sxml != null && !(sxml.equalsIgnoreCase(""))) {
				// Recreate the object from its saved source
				act = AbstractCommonPlSqlGenerator.ACTIONS.CREATE;
				
				return super.generateSql(stmt, database, chain);
			} else {
				// Drop PlSql by itself
				act = AbstractCommonPlSqlGenerator.ACTIONS.DROP;
				
				return super.generateSql(stmt, database, chain);
			}
		}
		
		// Can't rollback if database is not Oracle
		return null;
	}
	
	@Override
	public ACTIONS createOrDrop() {
		return act;
	}

}
