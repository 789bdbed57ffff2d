/*
 * Registers a LIQUIBASE (alias LB) script command that parses a typed line into words and
 * dispatches on the second word to one Liquibase operation against the session's connection.
 * Generation subcommands hand off to a Generator, which is always destroyed after use. Changelog
 * subcommands build a Liquibase instance through getLiquibase, resolving paths against the
 * script's current directory. Outcomes, errors and help texts are written to the script context
 * rather than thrown. The connection is checked and LiquibaseActions receives the context before
 * any subcommand other than a help fallback runs.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.report.DiffToReport;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.RollbackImpossibleException;
import liquibase.ext.ora.generator.Generator;
import liquibase.ext.ora.utils.StringUtils;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.liquibase.core.LiquibaseActions;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.util.Service;

/**
 * Script command handler that is both a CommandListener and a help provider; all its work happens
 * in handleEvent, which always claims a line once it starts with lb or liquibase.
 */
public class liquibaseCommand extends CommandListener implements IHelp, SQLCLService {
	
	/**
	 * Accepted second words, kept lowercase because the lookup lowercases the typed word; any
	 * other word prints the overview help. The double-brace form builds an anonymous ArrayList
	 * subclass filled once at class load.
	 */
	private static List<String> commands = new ArrayList<String>() {{
		add("genobject");
		add("genschema");
		add("gencontrolfile");
		add("update");
		add("updatesql");
		add("rollback");
		add("diff");
		add("status");
		add("validate");
		add("changelogsync");
		add("listlocks");
		add("releaselocks");
		add("clearchecksums");
		add("help");
	}};
	
	
    /**
     * Base of the fixed file name written by gencontrolfile; lowercased there, giving
     * controller.xml.
     */
    public static final String CONTROLLER_STRING = "controller";
    
    /**
     * Command keyword reported to the script runner; matching of the typed line itself is done in
     * handleEvent.
     */
    @Override
    public String getCommand() {
         return "LIQUIBASE";
    }

    /**
     * Overview text comes from the message bundle and is also the fallback for an empty, unknown
     * or overlong command.
     */
    @Override
    public String getHelp() {
        return Messages.getString("LB_HELP_OVERVIEW");
    }
    
    /**
     * Reports the command as not part of SQL*Plus.
     */
    @Override
    public boolean isSqlPlus() {
        return false;
    }
    
    /**
     * No work is done before or after the command; every action is in handleEvent.
     */
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        
    }
    
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        
    }
    
    /**
     * Builds a Liquibase for a changelog path and a base directory. The changelog is trimmed (null
     * becomes empty) and prefixed with the script's current directory. If the base directory
     * exists, resources are looked up under its absolute path; otherwise the no-argument file
     * accessor is used.
     */
    private Liquibase getLiquibase(ScriptRunnerContext ctx, String changelog, String current, DatabaseConnection conn) throws LiquibaseException {
        Liquibase liquibase = null;

		// Null is allowed so diff can build an instance with no changelog.
		if (changelog != null) {
			changelog = StringUtils.trim(changelog);
		} else {
			changelog = "";
		}
	
        // A null base uses File(""), and Java reports an empty path as not being a directory, so
        // that case takes the no-argument accessor.
        File lwd = null;
        if (current == null) {
            lwd = new File("");
        } else {
            lwd = new File(current);
        }
	    // The lwd != null test always passes because both branches above assign a new File.
	    if (lwd != null && lwd.isDirectory())	        
            liquibase = new Liquibase(ctx.prependCD(changelog), new FileSystemResourceAccessor(lwd.getAbsolutePath()), conn);
        else
            liquibase = new Liquibase(ctx.prependCD(changelog), new FileSystemResourceAccessor(), conn);

        return liquibase;
    }
    
    /**
     * Full genobject help: usage, supported object types, the ORDS and APEX sections, then the
     * APEX export usage for whichever APEX export flavour Generator.newApexVersion picks for this
     * connection.
     */
    private void genObjectHelp(ScriptRunnerContext ctx, Connection conn) {
        ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
        ctx.write(Messages.getString("LB_OBJECT_TYPES"));
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
        // The APEX usage depends on the connected database, which is why this help needs the
        // connection.
        if(Generator.newApexVersion(conn))
        	APEXExport.usage(ctx.getOutputStream());
        else
        	APEXExportV1.usage(ctx.getOutputStream());
    }
    
    /**
     * Dispatches one command line and returns true for anything starting with lb or liquibase,
     * even on errors, so the runner treats the line as handled; false only for lines this command
     * does not own.
     */
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, final ISQLCommand cmd) {
        //get command string and aliases
        if (!(cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("lb") || cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("liquibase"))) {
            return false;
        }
        
        // get the actual command string
        String lb_cmd = cmd.getSql().replaceAll("\\s+", " ").trim();
        // Whitespace runs were collapsed to single spaces above, so splitting on one space gives
        // the words; for example "lb  update  a.xml" becomes ["lb", "update", "a.xml"], len 3.
        String[] cmdParts = lb_cmd.split(" ");
        int len = cmdParts.length;
        // The prefix test above also accepts words such as lbx, so the first word is checked again
        // with the inherited matches check; a bare lb or liquibase prints the overview.
        if((matches("lb", cmdParts[0].toLowerCase())) || (matches("liquibase", cmdParts[0].toLowerCase()))){
            if (len < 2) {
                ctx.write(getHelp());
                return true;
            }
        }
        else {
            ctx.write(getHelp());
            return true;
        }
        
        // Rejects unknown subcommands before touching the database.
        if (!commands.contains(cmdParts[1].toLowerCase())) {
            ctx.write(getHelp());
            return true;
        }

        // check dbConnection
        try {
            // isValid takes a timeout in seconds; a null, invalid or failing connection all print
            // the same no-connection message.
            if (conn == null || !conn.isValid(10)) {
                ctx.write(Messages.getString("LB_NO_CONNECTION"));
                return true;
            }
        } catch (SQLException e) {
            ctx.write(Messages.getString("LB_NO_CONNECTION"));
            return true;
        }
        // Hands the context to LiquibaseActions only after the connection check, before any
        // subcommand runs.
        LiquibaseActions.setContext(ctx);
        // help takes an optional subject word; lb help alone prints the overview, and a subject
        // not listed below prints nothing.
        if (cmdParts[1].equalsIgnoreCase("help")) {
            if (len <= 2)
                ctx.write(getHelp());
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("genobject") ) {
            	// APEX and ORDS help can be asked for alone; any other or absent fourth word gives
            	// the full genobject help.
            	if (len > 3 && cmdParts[3].equalsIgnoreCase("APEX")) {
                    ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
            	}
            	else if (len > 3 && cmdParts[3].equalsIgnoreCase("ORDS")) {
                    ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
            	}
                else {
            	   genObjectHelp(ctx, conn);
                }
            }
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("genschema") )
                ctx.write(Messages.getString("LB_HELP_GENSCHEMA"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("gencontrolfile") )
                ctx.write(Messages.getString("LB_HELP_GENCONTROLFILE"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("update") )
                ctx.write(Messages.getString("LB_HELP_UPDATE"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("updatesql") )
                ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("rollback") )
                ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("diff") )
                ctx.write(Messages.getString("LB_HELP_DIFF"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("status") )
                ctx.write(Messages.getString("LB_HELP_STATUS"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("validate") )
                ctx.write(Messages.getString("LB_HELP_VALIDATE"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("changelogsync") )
                ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("listlocks") )
                ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("releaselocks") )
                ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
            else if (len > 2 && cmdParts[2].equalsIgnoreCase("clearchecksums") )
                ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
        }
        // Start of genobject
        else if (cmdParts[1].equalsIgnoreCase("genobject")) {
            // No params genobject = Help
            if(cmdParts.length < 3){
                // genobject with no type prints the full help instead of generating anything.
                genObjectHelp(ctx, conn);

                return true;
            }
            // The type word is uppercased here and used as is in the file name and the Generator
            // call.
            String oType = cmdParts[2].toUpperCase();
            // With fewer than four words a type other than ORDS has no object name, so help is
            // shown; ORDS is excluded because it needs no name and goes to its own branch below.
            if(len < 4 && !oType.equalsIgnoreCase("ords")) {
                if (oType.equalsIgnoreCase("apex")) {
                    ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
                    if(Generator.newApexVersion(conn))
                    	APEXExport.usage(ctx.getOutputStream());
                    else
                    	APEXExportV1.usage(ctx.getOutputStream());
                }
                else {
                    ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
                    ctx.write(Messages.getString("LB_OBJECT_TYPES"));
                }
            }
            else if(len == 4 && !oType.equalsIgnoreCase("apex") && !oType.equalsIgnoreCase("ords")){
                String oName = null;
				// A name containing a double quote goes through Service.handleMixedCase; an
				// unquoted name is uppercased.
				if (cmdParts[3].contains("\"")) {
					oName = Service.handleMixedCase(cmdParts[3], true);
				} else {
					oName = cmdParts[3].toUpperCase();
				}
                Generator gen = new Generator(conn,ctx);
                // File names avoid overwriting: for name EMP and type TABLE the first try is
                // emp_table.xml, then emp_table1.xml, emp_table2.xml and so on, each checked under
                // the current directory. The loop uses count and then increments it, so numbering
                // starts at 1.
                String fileName = (oName + "_" + oType + ".xml").toLowerCase();
                int count = 1;
                File file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
				while (file.exists()) {
					fileName = (oName + "_" + oType + (count++) + ".xml").toLowerCase();
					file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
				}
                try {
                    // The bare fileName is passed on while existence was checked on the
                    // directory-prefixed path, so the Generator is relied on to place it the same
                    // way.
                    gen.writeChangeLog(oType, oName, fileName);
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
                } catch (IOException e) {
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_NOT_CREATED"), fileName));
                }
                catch (Exception e) {
                	// fail silently
                }
                finally{
                    gen.Destroy();
                }
            }else if(oType.equalsIgnoreCase("apex")){
                // APEX takes every word after the type as export arguments, for example "genobject
                // apex -applicationid 100" passes ["-applicationid", "100"].
                Generator gen = new Generator(conn,ctx);
                String[] args = new String[cmdParts.length-3];
                System.arraycopy(cmdParts, 3, args, 0, cmdParts.length-3);
                gen.setApexArgs(args);

                try{
                    gen.writeApexChangeLog();
                } 
                catch(Exception e){                    
                    //fail silently
                } 
                finally{
                    gen.Destroy();
                }
            }
            else if(oType.equalsIgnoreCase("ords"))
            {
            	// ORDS forms: optional "-module NAME", then up to two booleans for enable_schema
            	// and include_privs, both defaulting to true. Boolean.parseBoolean gives false for
            	// any word other than true in any case.
            	String module = null;
                boolean enable_schema = true;
                boolean include_privs = true;
            	
            	// "genobject ORDS" alone exports with both defaults and no module.
            	if (cmdParts.length == 3)
            	{
            		module = null;
                    enable_schema = true;
                    include_privs = true;
            	}
            	// genobject ORDS true
            	// genobject ORDS false
            	else if (cmdParts.length == 4 && !cmdParts[3].equalsIgnoreCase("-module"))
            	{
                    enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                    include_privs = true;
            	}
                // genobject ORDS true true
                // genobject ORDS false false
            	// genobject ORDS false true
                else if (cmdParts.length == 5 && !cmdParts[3].equalsIgnoreCase("-module"))
                {
                    enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                    include_privs = Boolean.parseBoolean(StringUtils.trim(cmdParts[4]));
                }
                // genobject ORDS -module
            	else if (cmdParts.length == 4 && cmdParts[3].equalsIgnoreCase("-module"))
                {
                    ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
                    return true;
                }
                // genobject ORDS -module mymodule
            	else if (cmdParts.length == 5 && cmdParts[3].equalsIgnoreCase("-module"))
                {
                    module = cmdParts[4];
                }
                // genobject ORDS -module mymodule true/false
            	else if (cmdParts.length == 6 && cmdParts[3].equalsIgnoreCase("-module"))
                {
                    module = cmdParts[4];
                    enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[5]));
                    include_privs = true;
                }
                // genobject ORDS -module mymodule true/false true/false
                else if (cmdParts.length == 7 && cmdParts[3].equalsIgnoreCase("-module"))
                {
                    module = cmdParts[4];
                    enable_schema = Boolean.parseBoolean(StringUtils.trim(cmdParts[5]));
                    include_privs = Boolean.parseBoolean(StringUtils.trim(cmdParts[6]));
                }
                else
                {
                    ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
                    return true;
                }

            	// The file name has no extension yet: ords-rest_schema, or ords-rest_ plus the
            	// lowercased module.
            	Generator gen = new Generator(conn,ctx);
            	String fileName = null;
            	if (module != null) {
            		fileName = ("ords-rest" + "_" + module).toLowerCase();
            	}
            	else {
            		fileName = ("ords-rest_schema").toLowerCase();
            	}
    			// The first try is base.xml; later tries are base1.xml, base2.xml and so on. The
    			// .xml is added inside the loop because fileName still lacks it.
    			int count = 1;
    			String baseName = fileName;
    			File file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName + ".xml")));
    			while (file.exists()) { 
    				fileName = (baseName + (count++) + ".xml").toLowerCase();
    				file = new File(ctx.prependCD(FileUtils.decodeIfFile(fileName)));
    			}
                // Taking the name back from the File both adds .xml on the first try and drops the
                // directory prefix, so the Generator and the message get only the file name.
                fileName = file.getName();

            	// A failed export returns at once, so the created message is written only on
            	// success; Destroy still runs from finally.
            	try {
            		gen.writeOrdsChangeLog(fileName, module, enable_schema, include_privs);
            	} catch (Exception e){
                    return true;
                } 
                finally{
                    gen.Destroy();
                }
            	
            	ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
            }
            else{
                ctx.write(getHelp());
            }
            // End if of genobject 
        }
        // Start of genschema
        else if (cmdParts[1].equalsIgnoreCase("genschema")) {
            // Positional booleans: the third word sets public synonyms, the fourth grants, the
            // fifth the report flag; missing words keep these defaults, and more than five words
            // ignore all of them.
            boolean report = true;
            boolean pubSyns = false;
            boolean grants = false;
            
            if (cmdParts.length == 3) {
                pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
            } else if (cmdParts.length == 4){
                pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                grants = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
            } else if (cmdParts.length == 5) {
                pubSyns = Boolean.parseBoolean(StringUtils.trim(cmdParts[2]));
                grants = Boolean.parseBoolean(StringUtils.trim(cmdParts[3]));
                report = Boolean.parseBoolean(StringUtils.trim(cmdParts[4]));
            }
            
            // Exceptions from the export are not caught here, but finally still destroys the
            // Generator.
            Generator gen = new Generator(conn, ctx);
            try {
                gen.doSchemaExport(report, pubSyns, grants);
            } finally{
                gen.Destroy();
            }
            
        }
        // Start of gencontrolfile
        else if (cmdParts[1].equalsIgnoreCase("gencontrolfile")) {
            // The control file always uses the same name, with no existence check, unlike
            // genobject.
            Generator gen = new Generator(conn, ctx);
            String fileName = (CONTROLLER_STRING + ".XML").toLowerCase();
            try {
                gen.writeMasterLog(fileName);
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
            } catch (IOException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_NOT_CREATED"), fileName));
            } finally{
                gen.Destroy();
            }
            
        }
        // Start of update
        else if (cmdParts[1].equalsIgnoreCase("update")) {
            // update needs a changelog as its third word; an optional fourth word is a boolean for
            // includeSchema.
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_UPDATE"));
                return true;
            }
            try {
                // The changelog and its resources resolve against the current script directory.
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), new JdbcConnection(conn));
                
                Database database = liquibase.getDatabase();
                // includeSchema is only set when Liquibase picked the OracleDatabaseV2
                // implementation; otherwise the fourth word is ignored.
                if(cmdParts.length >3 && database instanceof OracleDatabaseV2)
                	 ((OracleDatabaseV2) database).includeSchema(Boolean.parseBoolean(StringUtils.trim(cmdParts[3])));
                
                try {
                    // The log name is the changelog argument plus the current epoch milliseconds,
                    // for example "a.xml-1700000000000.log". It is opened relative to the script's
                    // current directory, like the changelog.
                    String fileName = cmdParts[2] + "-" + (new Date().getTime()) + ".log";
                    FileOutputStream fw = new FileOutputStream(ctx.prependCD(fileName));
                    BufferedOutputStream out = new BufferedOutputStream(fw);
                    ((OracleDatabaseV2) database).setOutWriter(out);
                }  catch (FileNotFoundException e) {
                    ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
                }
                // The update runs even when the log file could not be opened, since that error is
                // only reported; empty Contexts and LabelExpression impose no context or label
                // filter.
                liquibase.update(new Contexts(), new LabelExpression());
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            
        }
        // Start of updateSQL
        else if (cmdParts[1].equalsIgnoreCase("updatesql")) {
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
                return true;
            }
            try {
                // updatesql renders SQL without running it: every change of every changeset in the
                // parsed changelog is turned into statements and then SQL text, with no filtering
                // by what has already been applied.
                StringBuilder sqlString = new StringBuilder();
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), new JdbcConnection(conn));
                Database database = liquibase.getDatabase();
                if(cmdParts.length >3 && database instanceof OracleDatabaseV2)
               	 ((OracleDatabaseV2) database).includeSchema(Boolean.parseBoolean(StringUtils.trim(cmdParts[3])));
                DatabaseChangeLog changeLog = liquibase.getDatabaseChangeLog();
                List<ChangeSet> changeSets = changeLog.getChangeSets();
                for (ChangeSet changeSet : changeSets) {
                    List<Change> changes = changeSet.getChanges();
                    for (Change change : changes) {
                        // Statements are generated for this database, so the SQL follows the
                        // dialect and the includeSchema setting chosen above.
                        SqlStatement[] generateStatements = change.generateStatements(database);
                        for (SqlStatement sqlStatement : generateStatements) {
                            SqlGeneratorFactory instance = SqlGeneratorFactory.getInstance();
                            // The factory is looked up per statement; each Sql's text is appended
                            // as given, with nothing added between fragments.
                            Sql[] generateSql = instance.generateSql(sqlStatement, database);
                            for (Sql sql : generateSql == null ? new Sql[0] : generateSql) { // null: no SQL, as in SqlClExecutor
                                sqlString.append(sql.toSql());
                            }
                        }
                    }
                }
                // An empty result, for example a changelog with no changesets, prints a message
                // instead of a blank block.
                if (sqlString.length() == 0)
                    ctx.write("\n" + Messages.getString("LB_NO_UPDATESQL"));
                else
                    ctx.write("\n" + sqlString.toString() + "\n");
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            
        }
        // Start of rollback
        else if (cmdParts[1].equalsIgnoreCase("rollback")) {
            // rollback needs a changelog and a count, as in "lb rollback a.xml 2", which rolls
            // back the last two changesets.
            if(cmdParts.length < 4){
                ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
                return true;
            }
            try {
                // The database implementation is chosen from the JDBC connection first, and its
                // connection is then passed to getLiquibase.
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                // A non-numeric count, such as "two", raises NumberFormatException and prints the
                // rollback help.
                int count = Integer.valueOf(cmdParts[3]);
                liquibase.rollback(count, new Contexts(), new LabelExpression());
            } catch (NumberFormatException e) {
                ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
            	// When Liquibase wraps a RollbackImpossibleException, for example a changeset with
            	// no rollback available, a specific message is shown instead of the generic error.
            	if (e.getCause() instanceof RollbackImpossibleException)
            		 ctx.write(Messages.getString("LB_NO_ROLLBACK"));
            	else
            		ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            
        }
        // Start of Diff
        else if (cmdParts[1].equalsIgnoreCase("diff")) {
            // diff needs a connect string and a user and password for a second database; an
            // optional sixth word chooses the output.
            if(cmdParts.length < 5){
                ctx.write(Messages.getString("LB_HELP_DIFF"));
                return true;
            }
            // The connect string is appended to the thin-driver prefix, for example
            // host:1521/service; try-with-resources closes this second connection afterwards.
            try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@" + cmdParts[2], cmdParts[3], cmdParts[4])) {
                // No changelog and no base directory are needed; the instance only supplies the
                // second database.
                Liquibase liquibase = getLiquibase(ctx, null, null, new JdbcConnection(c));
                Database source = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Database dest = liquibase.getDatabase();
                // The session's database is the reference and the second connection is the target
                // of the comparison.
                DiffResult diff = liquibase.diff(source, dest ,CompareControl.STANDARD );
                // Only an exact sixth word true, in any case, writes the readable report
                // diffResult.txt; otherwise a changelog goes to diffResult.xml. Both names are
                // fixed and overwrite earlier output.
                if (cmdParts.length == 6 && (Boolean.parseBoolean(cmdParts[5]))) {
                	writeFile("diffResult.txt", ctx, toString(diff));
                	ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "diffResult.txt"));
                } else {
                	writeFile("diffResult.xml", ctx, toChangeLog(diff));
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "diffResult.xml"));
                }
            } catch (SQLException e) {
            	ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
    		} catch (UnsupportedEncodingException e) {
    			ctx.write(MessageFormat.format(Messages.getString("LB_ENCODING_ERROR"), e.getMessage()));
    		} catch (ParserConfigurationException e) {
    			ctx.write(MessageFormat.format(Messages.getString("LB_PARSER_ERROR"), e.getMessage()));
    		} catch (IOException e) {
    			ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            }
            
        }
        // Start of Status
        else if (cmdParts[1].equalsIgnoreCase("status")) {
            // status builds its Liquibase from the Database directly instead of through
            // getLiquibase, with the same current-directory resource rule.
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_STATUS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = null;
                //Overridden to allow just file name
        		File lwd = new File(ctx.prependCD(""));
        	    if (lwd != null && lwd.isDirectory())	        
        	    	liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(ctx.prependCD("")), database);
        	    else
        	    	liquibase = new Liquibase(ctx.prependCD(StringUtils.trim(cmdParts[2])), new FileSystemResourceAccessor(), database);
                // Verbose status with no context filter is written straight to the script's output
                // stream.
                liquibase.reportStatus(true, new Contexts(), new OutputStreamWriter(ctx.getOutputStream()));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR") , e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            
        }
        // Start of Validate
        else if (cmdParts[1].equalsIgnoreCase("validate")) {
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_VALIDATE"));
                return true;
            }
            try {
                // validate parses the changelog and checks it against the database; success is
                // reported using the changelog name as typed.
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                liquibase.validate();
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_VALID"), cmdParts[2]));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
            
        }
        // Start of changeLogSync
        else if (cmdParts[1].equalsIgnoreCase("changelogsync")) {
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
                return true;
            }
            // Declared outside the try so finally can close the writer whether or not the sync
            // succeeds.
            BufferedWriter bufWriter = null;
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                // The SQL log name is the changelog argument with a prefix, for example
                // changelogsync_a.xml for a.xml; it is written under the current directory and
                // replaces any earlier file.
                String fileName = "changelogsync_" + cmdParts[2];
                bufWriter = new BufferedWriter(new FileWriter(ctx.prependCD(FileUtils.decodeIfFile(fileName))));
                // Marks all changesets as run without executing them, writing the SQL to the log
                // file; labels are passed as null.
                liquibase.changeLogSync(new Contexts(), null, bufWriter );
                ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));

            } catch (IOException e) {
            	ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"), e.getMessage()));
            }finally {
            	// A failure while closing is ignored so it cannot replace the outcome already
            	// reported.
            	try {
            		if (bufWriter != null)
            			bufWriter.close();
				} catch (IOException e) {
					// Fail Silently
				}
            }
            
        }
        // Start of listLocks
        else if (cmdParts[1].equalsIgnoreCase("listlocks")) {
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                // Lists rows of the changelog lock table; the changelog word is required though
                // only the connection matters for the locks.
                DatabaseChangeLogLock[] locks = liquibase.listLocks();
                // Prints a tab-separated ID and USER table, one row per lock, or a no-locks
                // message when the array is empty.
                if(locks.length > 0){
                    ctx.write("\n" + "ID\t\tUSER\n");
                    for(DatabaseChangeLogLock lock : locks)
                        ctx.write(lock.getId()+"\t\t"+lock.getLockedBy()+"\n");
                }else{
                    ctx.write(Messages.getString("LB_NO_LOCKS"));
                }
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
        }
        // Start of releaseLocks
        else if (cmdParts[1].equalsIgnoreCase("releaselocks")) {
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                // Releases the Liquibase lock regardless of who holds it, then reports success
                // naming the changelog argument.
                liquibase.forceReleaseLocks();
                ctx.write(MessageFormat.format(Messages.getString("LB_LOCK_SUCCESS"), cmdParts[2]));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
        }
        // Start of clearChecksums
        else if (cmdParts[1].equalsIgnoreCase("clearchecksums")) {
            if(cmdParts.length < 3){
                ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
                return true;
            }
            try {
                Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
                Liquibase liquibase = getLiquibase(ctx, cmdParts[2], ctx.prependCD(""), database.getConnection());
                // Clears the stored checksums so Liquibase recomputes them on its next run against
                // this changelog.
                liquibase.clearCheckSums();
                ctx.write(MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"), cmdParts[2]));
            } catch (DatabaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
            }catch (LiquibaseException e) {
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
            }
        }
        // Reached after every branch, including ones that only reported an error.
        return true;
    }

	/**
	 * Writes text to a file under the current script directory, creating or replacing it with
	 * FileWriter's default encoding.
	 */
	private void writeFile(String fileName, ScriptRunnerContext ctx, String data)
			throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter( ctx.prependCD(FileUtils.decodeIfFile(fileName))));
		writer.write(data);
		writer.close();
	}

	/**
	 * Renders the diff as the readable Liquibase report into memory and returns it as a string.
	 */
	private String toString(DiffResult diffResult)
			throws UnsupportedEncodingException, DatabaseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The same UTF-8 charset is used to write and to decode the bytes, so non-ASCII object
		// names come back unchanged.
		PrintStream printStream = new PrintStream(out,true,"UTF-8");
		DiffToReport diffToReport = new DiffToReport(diffResult, printStream);
		diffToReport.print();
		printStream.close();
		// The stream was closed above, which flushes any pending bytes before decoding.
		return out.toString("UTF-8");
	}

	/**
	 * Renders the diff as a Liquibase changelog in memory and returns the XML text.
	 */
	private String toChangeLog(DiffResult diffResult) throws DatabaseException,
			ParserConfigurationException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(out,true,"UTF-8");
		DiffOutputControl diffOutputControl = new DiffOutputControl();
    	// Catalog and schema names are left out, so the changelog is not tied to the schema it was
    	// compared in.
    	diffOutputControl.setIncludeCatalog(false);
    	diffOutputControl.setIncludeSchema(false);
		DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffResult, diffOutputControl);
		diffToChangeLog.print(printStream);
		printStream.close();
		return out.toString("UTF-8");
	}
    
    /**
     * Returns the runtime class, so a subclass reports itself as the listener.
     */
    public Class<? extends CommandListener> getCommandListener() {
        return getClass();
    }
	
}
