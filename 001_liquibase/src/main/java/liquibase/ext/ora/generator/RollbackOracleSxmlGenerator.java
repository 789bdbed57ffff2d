package liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.statement.AbstractCommonSxmlStatement;
import liquibase.ext.ora.statement.RollbackOracleSxmlStatement;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;

public class RollbackOracleSxmlGenerator extends AbstractCommonSxmlGenerator<AbstractCommonSxmlStatement>
	{
	/**
	 * The action lives on the instance and is set on each generateSql call, so using one instance
	 * from several threads at once can mix up actions.
	 */
	AbstractCommonSxmlGenerator.ACTIONS act;

	@Override
	public AbstractCommonSxmlGenerator.ACTIONS createOrDrop()
	{
	return act;
	}

	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement stmt, Database database, SqlGeneratorChain chain)
	{
	if (database instanceof OracleDatabase)
		{
		//a source means the object is recreated, no source means it is dropped
		String sxml = stmt.getSource();
		// A rollback recreate replaces the existing object instead of failing on it.
		stmt.setReplaceIfExists(true);
		if ((sxml != null) && (!sxml.equalsIgnoreCase("")))
			{
			act = AbstractCommonSxmlGenerator.ACTIONS.CREATE;
			}
		else
			{
			act = AbstractCommonSxmlGenerator.ACTIONS.DROP;
			}
		// createOrDrop is read by the parent during this call, which is why act is assigned first.
		return super.generateSql(stmt, database, chain);
		}
       return null;
	}

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database)
	{
	return (database instanceof OracleDatabase) && (statement instanceof RollbackOracleSxmlStatement);
	}
	
}
