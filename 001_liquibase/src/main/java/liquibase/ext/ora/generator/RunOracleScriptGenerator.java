package liquibase.ext.ora.generator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.statement.RunOracleScriptStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.structure.DatabaseObject;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.liquibase.core.LiquibaseActions;

/**
 * Runs a script whose text is given directly, read from a file relative to
 * the current working directory, or read from a URL, depending on the
 * statement's source type.
 */
public class RunOracleScriptGenerator
        extends
        AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

	@Override
	public ACTIONS createOrDrop() {
		// Scripts run as given, so no create or drop action applies.
		return null;
	}

	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement,
			Database database, SqlGeneratorChain chain) {

		OracleDatabase db = null;

		if (database instanceof OracleDatabase){
		  db = (OracleDatabase) database;
		}
		StringBuilder sql  = new StringBuilder();
		// A source type other than STRING, FILE or URL leaves the buffer empty, which still yields
		// one empty statement; a null source type throws.
		if(statement.getSourceType().toUpperCase().equals("STRING"))
		{
			sql.append(statement.getSource());
		} else if (statement.getSourceType().toUpperCase().equals("FILE"))
		{
			String content = "";
			Path cwd = null;
			Path path = null;
			try {
				cwd = Paths.get(FileUtils.getCWD(LiquibaseActions.getContext())).toAbsolutePath();
				// A relative source path is resolved against the working directory; an absolute
				// one replaces it.
				path = cwd.resolve(statement.getSource());
				// Bytes are decoded with the platform default charset.
				content = new String(Files.readAllBytes(path));
			} catch (Exception e) {
				LiquibaseActions.log(e, LiquibaseActions.class);
				// A read failure is logged and returns null, so nothing runs.
				return null;
			}
			sql.append(content);
		} else if (statement.getSourceType().toUpperCase().equals("URL"))
		{
		  URL url = null;
		  URI uri = null;
		  URL fileURL = null;
		  try {
				url = new URL(statement.getSource());
				// rebuild through URI so the parts get encoded
				uri = new URI(url.getProtocol(),
						url.getUserInfo(),
						url.getHost(),
						url.getPort(),
						url.getPath(),
						url.getQuery(),
						url.getRef());
				// The reader is closed even if reading throws; each line is rejoined with a
				// newline, whatever the original line endings were.
				fileURL = uri.toURL();
				try (BufferedReader in = new BufferedReader(
						new InputStreamReader(fileURL.openStream()))) {
		            
		        String inputLine;
		        while ((inputLine = in.readLine()) != null)
		            sql.append(inputLine).append('\n');
				}
			} catch (Exception e) {
				LiquibaseActions.log(e, LiquibaseActions.class);
				return null;
			}
		  
		}

		String outSql = null;
		if (db != null && LiquibaseActions.getBoolenParameter("emit_schema"))
		{
		   // The quoted owner and its dot are removed as plain text; for owner HR, "HR". is
		   // removed from "HR".T1.
		   outSql = sql.toString().replace("\""+statement.getOwnerName()+"\".", "");			
		}
		else {
		   outSql = sql.toString();			
		}
		// fix up trailing / 
		if(outSql.endsWith("/\n") || outSql.endsWith("/"))
		{
        // Only one trailing slash is removed, with or without its final newline, because the
        // statement is run without a SQL*Plus terminator.
        outSql = outSql.replaceAll("/\n$", "");
        outSql = outSql.replaceAll("/$", "");
		}
		return new Sql[] { new UnparsedSql(outSql,
				new DatabaseObject[0]) };
	}	

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement,
			Database database) {
		return (database instanceof OracleDatabase)
				&& (statement instanceof RunOracleScriptStatement);
	}

}
