/*
 * Exports database schema objects as Liquibase XML changelog files: one file per captured object,
 * plus a controller.xml that includes them in capture order. The constructor prepares a scratch
 * capture table and capture package through a ScriptExecutor. doSchemaExport then fills the table
 * type by type in rank order, reads each row back, writes its changelog, records the file name in
 * file_names, writes the controller, and drops both scratch objects. The other public methods
 * write single changelogs for one object, an ORDS export or an APEX export. All of them render
 * through getChangeLog, share conn and ctx, and resolve relative file names with ctx.prependCD.
 */
package liquibase.ext.ora.generator;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import liquibase.ext.ora.utils.NullOutputStream;
import liquibase.ext.ora.utils.StopWatch;
import liquibase.ext.ora.utils.StringUtils;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.raptor.newscriptrunner.apex.ApexExportInterface;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.liquibaseCommand;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * One instance holds one connection and one output context; file_names keeps growing across calls
 * on the same instance, so a second doSchemaExport on it would reuse and extend the earlier file
 * names.
 */
public class Generator {
	
    private Connection conn = null;
    private ScriptRunnerContext ctx = null;
    
    
	/**
	 * Maps each generated file name to whether it belongs in the controller: true for written
	 * changelogs, false for rows that got a _BAD_ name. Insertion order is processing order, and
	 * that order becomes the include order in controller.xml.
	 */
	private final LinkedHashMap<String, Boolean> file_names = new LinkedHashMap<String, Boolean>(); 
	/**
	 * Arguments for the APEX exporter; setApexArgs must be called before writeApexChangeLog
	 * because they are handed to processArgs as they stand.
	 */
	private String[] _apexArgs = null;
	
	/**
	 * Query catalog shared by all instances, loaded at most once by getXMLQueries.
	 */
	static QueryXMLSupport _queries=null;	
	
	/**
	 * Static and reassigned by the constructor and by newApexVersion, so it points at whichever
	 * connection was passed most recently.
	 */
	static DBUtil dbUtil;	
	
    /**
     * Synchronized so concurrent first callers load the catalog only once; every SQL text in this
     * class is looked up from it by name.
     */
    protected static synchronized QueryXMLSupport getXMLQueries(){
        if(_queries==null){
        		_queries = QueryXMLSupport.getQueryXMLSupport(new MetaResource(liquibaseCommand.class.getClassLoader(),"oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml"));
        }
        return _queries;
    }
    
   
    
	/**
	 * Runs the scripted create and drop statements for the capture table and package, whose errors
	 * are read back from its context rather than thrown.
	 */
	private ScriptExecutor m_executor=null;
	
    public Generator(Connection _conn,ScriptRunnerContext _ctx) {
    	
    	// Set before the try so that the existence checks below, which use the static dbUtil, run
    	// against this connection.
    	dbUtil = DBUtil.getInstance(_conn);
    	
    	// Create CaptureTable
    	try {
    		
    		conn = _conn;
    		ctx = _ctx;
    		
        	m_executor = new ScriptExecutor(conn);
        	
			// An existing table is dropped together with the package through Destroy and rebuilt,
			// so each export starts from an empty table.
			if (! doesExportTableExist()) {
	    		createCaptureTable();
			}
			else {
				// Delete the old table, then create another one.
				
				Destroy();
				
				createCaptureTable();
					
			}
		} catch (CustomSqlException e1) {
			// On failure the message goes to the context and the constructor returns, leaving an
			// object whose later calls work against whatever scratch objects exist.
			ctx.write("createCaptureTable()");
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e1.getMessage()));
			return;
		}
    	
    	
    	// Create CapturePackage
    	try {
    		
    		conn = _conn;
    		ctx = _ctx;
    		
        	m_executor = new ScriptExecutor(conn);
        	
			// After Destroy has run the package is absent, so this check only skips creation when
			// the table was new and the package already existed.
			if (! doesExportPackageExist()) {
	    		createCapturePackage();
			} 
		} catch (CustomSqlException e1) {
			ctx.write("createCapturePackage()");
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e1.getMessage()));
			return;
		}
    	
    }
    
    /**
     * Drops the package, then the table, each even when the other fails; failures are ignored.
     */
    public void Destroy() {
    	
    	try {
			dropCapturePackage();
		} catch (CustomSqlException e) {
			// eat silently.
		}
    	try {
			dropCaptureTable();
			
		} catch (CustomSqlException e) {
			// eat silently.
		}
    	
    }
    

    /**
     * Object types whose definitions are handled as SXML; isSxmlType tests membership by exact
     * constant name, so TYPE matches but TYPE_SPEC does not.
     */
    enum SXML_OBJECT_TYPES {
        AQ_QUEUE,
        AQ_QUEUE_TABLE,
        AQ_TRANSFORM,
        ASSOCIATION,
        AUDIT,
        AUDIT_OBJ,
        CLUSTER,
        CONTEXT,
        DEFAULT_ROLE,
        FGA_POLICY,
        INDEX,
        JOB,
        LIBRARY,
        MATERIALIZED_VIEW,
        MATERIALIZED_VIEW_LOG,
        OPERATOR,
        PROFILE,
        PROXY,
        REFRESH_GROUP,
        RESOURCE_COST,
        RLS_CONTEXT,
        RLS_GROUP,
        RLS_POLICY,
        RMGR_CONSUMER_GROUP,
        RMGR_INTITIAL_CONSUMER_GROUP,
        RMGR_PLAN,
        RMGR_PLAN_DIRECTIVE,
        ROLE,
        ROLLBACK_SEGMENT,
        SEQUENCE,
        TABLE,
        TABLESPACE,
        TRUSTED_DB_LINK,
        TYPE,
        USER,
        VIEW,
        XMLSCHEMA,
        XS_USER,
        XS_ROLE,
        XS_ROLESET,
        XS_ROLE_GRANT,
        XS_SECURITY_CLASS,
        XS_DATA_SECURITY,
        XS_ACL,
        XS_ACL_PARAM,
        XS_NAMESPACE
    }
    
    // build in an order, where its safer to sequence certain objects
    public static LinkedHashMap<String, Integer> ordered_types = new LinkedHashMap<String, Integer>()
    {{
    	    	
    	// Each key and its rank are passed to the capture load call, and iteration follows
    	// insertion order, so lower ranks are loaded first; for example TABLE is sent with rank 5
    	// after SEQUENCE with rank 3.
    	put("TYPE_SPEC", 1);
    	put("TYPE_BODY", 2);
    	put("SEQUENCE", 3);
    	put("CLUSTER", 4);
    	put("TABLE", 5);
    	put("MATERIALIZED_VIEW_LOG", 6);
    	put("MATERIALIZED_VIEW", 7);
    	put("VIEW", 8);	
    	put("REF_CONSTRAINT", 10);
    	put("DIMENSION", 11);
    	put("FUNCTION", 12);
    	put("PROCEDURE", 13);
    	put("PACKAGE_SPEC", 14);
    	put("DB_LINK", 15);
    	put("SYNONYM", 16);
    	put("INDEX", 17);	// Can't rebuild indexes unless the object is already built.
    	put("TRIGGER", 18);
    	put("PACKAGE_BODY", 19);
    	put("PUBLIC_SYNONYM", 20); // leave these last.
    	put("OBJECT_GRANT", 21); // leave these last.
   	    	
    }};

    /**
     * valueOf throws for any name that is not a constant, and that exception is turned into false.
     * The test is case-sensitive, which is why callers upper-case first: "TABLE" gives true,
     * "table" or "TYPE_BODY" gives false.
     */
    private boolean isSxmlType(final String name){
        try {
            SXML_OBJECT_TYPES.valueOf(name);
            return true;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }
    
    /**
     * An identity transform with default settings serializes the parsed DOM back into a string.
     */
    private String getStringFromDocument(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }
    
    /**
     * The check query returns a count as text, and any nonzero value means the package is present.
     */
    private boolean doesExportPackageExist() {		
					
		String sql = getXMLQueries().getQuery("checkLbPackage", conn).getSql();
		
		// Execute the query and get a string result
        String count = dbUtil.executeReturnOneCol(sql);				
		
		return Integer.valueOf(count) != 0;
	}
    
    /**
     * Same count test as the package check, using the table query.
     */
    private boolean doesExportTableExist() {		
		
		String sql = getXMLQueries().getQuery("checkLbtable", conn).getSql();
		
		// Execute the query and get a string result
        String count = dbUtil.executeReturnOneCol(sql);				
		
		return Integer.valueOf(count) != 0;
	}
    
    /**
     * Chooses the APEX exporter by comparing the reported version against 19.2 with
     * Version.compareTo. Only versions strictly above it count as new: "20.1" gives true, "19.2"
     * gives false.
     */
    public static boolean newApexVersion(Connection conn) {

		dbUtil = DBUtil.getInstance(conn);
				
		String sql = getXMLQueries().getQuery("checkApexVersion", conn).getSql();
		
		// Execute the query and get a string result
        String version = dbUtil.executeReturnOneCol(sql);	
		
		Version source = new Version(version);
		
		if (source.compareTo(new Version("19.2")) > 0 )    
		    return true;
		
		return false;
	}
    
    /**
     * Sends two SXML documents and an object type to the capture package's getAlterDDL and returns
     * the CLOB result as text. The result is an empty string when the function returns NULL, and
     * null after an SQL or IO error, which is written to the context.
     */
    public String getAlterDdlDFromSXML(String sourceSxml, String destSxml, String oType) {
    	
    	StringBuilder sb = new StringBuilder();
    	CallableStatement stmt = null;
    	    	
    	try {
    		
    		// Parameter 1 is the function result, and parameters 2 to 4 are the source SXML,
    		// destination SXML and type, bound in that order below.
    		String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.getAlterDDL(?, ?, ?)}";

    		// Both documents are passed as temporary CLOBs created on this connection rather than
    		// as strings, so large documents fit.
    		Clob sourceClob = conn.createClob();
    		sourceClob.setString(1, sourceSxml);
            
            Clob destClob = conn.createClob();
            destClob.setString(1, destSxml);
                        					
			stmt = conn.prepareCall(sxmltoDdlQuery);	

			stmt.registerOutParameter(1, Types.CLOB);
			stmt.setClob(2, sourceClob);
			stmt.setClob(3, destClob);
			stmt.setString(4, oType);

			stmt.execute();
			
			Clob clob = stmt.getClob(1);
			
			if (clob != null) {
				sb.append(StringUtils.clobToString(clob));
			}
			

    	} catch (SQLException e) {
    		ctx.write("getAlterDdlDFromSXML");
    		ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
    		return null;
		} catch (IOException e) {
			ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));
			return null;
		} finally {
    		try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				// eat the exception
			}    			
    	}    	    	    	    	
    	
    	return sb.toString();
    	
	}
    	
    /**
     * Same call pattern as getAlterDdlDFromSXML, but with one document and the package's xmlToDDL
     * function.
     */
    public String getDdlFromXML(String sourceSxml, String oType) {
    	
    	StringBuilder sb = new StringBuilder();
    	CallableStatement stmt = null;
    	    	
    	try {
    		
    		String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.xmlToDDL(?, ?)}";
            Clob myClob = conn.createClob();
            myClob.setString(1, sourceSxml);

                        					
			stmt = conn.prepareCall(sxmltoDdlQuery);
			
			
			

			stmt.registerOutParameter(1, Types.CLOB);
			stmt.setClob(2, myClob);
			stmt.setString(3, oType);

			stmt.execute();
			
			Clob clob = stmt.getClob(1);
			
			if (clob != null) {
				sb.append(StringUtils.clobToString(clob));
			}
			

    	} catch (SQLException e) {
    		ctx.write("getDdlFromXML");
    		ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
    		return null;
		} catch (IOException e) {
			ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));
			return null;
		} finally {
    		try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				// eat the exception
			}    			
    	}    	    	    	    	
    	
    	return sb.toString();
    	
	}  
    
    /**
     * Converts one SXML document of the given type into DDL text. processCaptureTable uses this
     * for rows whose type is not in ddlChangeTypes; it returns an empty string on a NULL result
     * and null on error.
     */
    public String getDdlFromSXML(String sourceSxml, String oType) {
    	
    	StringBuilder sb = new StringBuilder();
    	CallableStatement stmt = null;
    	    	
    	try {
    		
    		String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.sxmlToDDL(?, ?)}";
            Clob myClob = conn.createClob();
            myClob.setString(1, sourceSxml);

                        					
			stmt = conn.prepareCall(sxmltoDdlQuery);
			
			
			

			stmt.registerOutParameter(1, Types.CLOB);
			stmt.setClob(2, myClob);
			stmt.setString(3, oType);

			stmt.execute();
			
			Clob clob = stmt.getClob(1);
			
			if (clob != null) {
				sb.append(StringUtils.clobToString(clob));
			}
			

    	} catch (SQLException e) {
    		ctx.write("getDdlFromSXML");
    		ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
    		return null;
		} catch (IOException e) {
			ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));
			return null;
		} finally {
    		try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				// eat the exception
			}    			
    	}    	    	    	    	
    	
    	return sb.toString();
    	
	}

	/**
	 * Renders one changelog with getChangeLog and writes it, replacing any existing file. The path
	 * is resolved against the context's current directory, and missing parent directories are
	 * created first. Argument order differs from the public writeChangeLog overload.
	 */
	private void writeChangeLog(String fileName, String type, String name, String meta) throws IOException {
		    
    	File file = new File(ctx.prependCD(fileName));
    	
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
    
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(getChangeLog(type, name, meta));
        }
        
		}
    
	/**
	 * Runs the catalogued create script through the shared executor with its console output
	 * discarded. Success is judged only by the sqldev.error flag the executor leaves in its
	 * context, and the last error message is raised as CustomSqlException.
	 */
	private void createCapturePackage()
			throws CustomSqlException {
		
		String createCapturePackage = getXMLQueries().getQuery("createCapturePackage", conn).getSql();

		// set up executor for call
		m_executor.setStmt(createCapturePackage);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
					
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		boolean hasErrors = (Boolean)m_scriptRunnerContext.getProperties().get("sqldev.error");			
		
		String error = (String)m_scriptRunnerContext.getProperties().get( "sqldev.last.err.message.forsqlcode");
    	
    	if (hasErrors) {
    		throw new CustomSqlException(error);
    	}			
	}
	
	/**
	 * Same executor pattern as createCapturePackage, using the drop script; Destroy ignores its
	 * failure, and doSchemaExport reports it.
	 */
	private void dropCapturePackage()
			throws CustomSqlException {
		
		String dropCapturePackage = getXMLQueries().getQuery("dropCapturePackage", conn).getSql();

		// set up executor for call
		m_executor.setStmt(dropCapturePackage);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
					
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		boolean hasErrors = (Boolean)m_scriptRunnerContext.getProperties().get("sqldev.error");			
		
		String error = (String)m_scriptRunnerContext.getProperties().get( "sqldev.last.err.message.forsqlcode");
    	
    	if (hasErrors) {
    		throw new CustomSqlException(error);
    	}			
	}

	/**
	 * Same executor pattern, using the table drop script.
	 */
	private void dropCaptureTable()
			throws CustomSqlException {
		
		String dropCaptureTable = getXMLQueries().getQuery("dropCaptureTable", conn).getSql();

		// set up executor for call
		m_executor.setStmt(dropCaptureTable);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
					
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		boolean hasErrors = (Boolean)m_scriptRunnerContext.getProperties().get("sqldev.error");			
		
		String error = (String)m_scriptRunnerContext.getProperties().get( "sqldev.last.err.message.forsqlcode");
    	
    	if (hasErrors) {
    		throw new CustomSqlException(error);
    	}			
	}
	
	/**
	 * Same executor pattern, using the table create script; the constructor reports a failure and
	 * then stops.
	 */
	private void createCaptureTable()
			throws CustomSqlException {
		
		String createCaptureTable = getXMLQueries().getQuery("createCaptureTable", conn).getSql();

		// set up executor for call
		m_executor.setStmt(createCaptureTable);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
					
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		boolean hasErrors = (Boolean)m_scriptRunnerContext.getProperties().get("sqldev.error");			
		
		String error = (String)m_scriptRunnerContext.getProperties().get( "sqldev.last.err.message.forsqlcode");
    	
    	if (hasErrors) {
    		throw new CustomSqlException(error);
    	}			
	}

	/**
	 * Fills the capture table by calling the catalogued load statement once per type in
	 * ordered_types, binding the type name and its rank. Excluded types are skipped, and a type
	 * whose call fails is reported and skipped, so one missing privilege does not stop the other
	 * types.
	 */
	private void loadCaptureTable(Boolean log, boolean pubSyns, boolean grants) throws SQLException {
		// iterate the map.
		
		StopWatch stopWatch = new StopWatch();		
		
		String callLoadCapture = getXMLQueries().getQuery("callLoadCapture", conn)
				.getSql();
		
		// One prepared call is reused for all types and closed in the finally block, even when a
		// call fails.
		CallableStatement statement = conn.prepareCall(callLoadCapture);
		
		try {
		
	        for(Map.Entry<String, Integer> entry : ordered_types.entrySet())
	        {
	            String key = entry.getKey();
	            
	            // Optionally exclude these...
	            if (key.equals("PUBLIC_SYNONYM") && !pubSyns) continue;
	            if ((key.equals("OBJECT_GRANT") || key.equals("SYSTEM_GRANT") || key.equals("ROLE_GRANT")) && !grants) continue;
	            
	            Integer rank = entry.getValue();
	     
	            try {									
					statement.setString(1, key);
					statement.setInt(2, rank);
					statement.execute();
				} catch (SQLException e1) {
					//If they dont have create any public syns etc, this will fail.
					ctx.write("type -" + key + " failed");
					ctx.write(StringUtils.exceptionToString(e1));	
					continue;
				}        
				
				// With logging on, the stopwatch records one split per type that loaded without
				// error.
				if (log) {
					stopWatch.split("Type - " +key);
				}
	        }
		} finally {
			if (statement != null)  {
				statement.close();
			}
		}        
        if (log) stopWatch.end("Method loadCaptureTable");
	}
	
	/**
	 * Stores the harvested name, comma-joined dependencies, dependency count and file name for the
	 * capture row identified by sequence and type. Each row is committed on its own; a failure is
	 * reported, rolled back and not rethrown, so the caller's loop goes on.
	 */
	private void updateCaptureTable(String name, String depList, int depCount, String fileName, int seq, String type) throws SQLException {
				
		String updateCaptureTable = getXMLQueries().getQuery("updateCaptureTable", conn)
				.getSql();		
		
        PreparedStatement update = null;
        
        try {
        	
        	update = conn.prepareStatement(updateCaptureTable);
                        	
        	update.setString(1, name);
        	update.setString(2, depList);
        	update.setInt(3, depCount);
    		update.setString(4, fileName);
    		update.setInt(5, seq);
    		update.setString(6, type);

        	update.executeUpdate();

        	// Each row update is committed on its own; a failure is reported and rolled back, and
        	// the export goes on.
        	conn.commit();   

		} catch (SQLException e) {
			ctx.write(StringUtils.exceptionToString(e));
			try {
				conn.rollback();
			} catch (SQLException e1) {
				// eat it.
				return;
			}
			return;

		} finally {
				
			if (update != null) {
				update.close();								
			}
		}

	}
	
	/**
	 * Runs the catalogued sort call once; an SQL error from execute is reported but not thrown,
	 * while a failure to prepare the call does reach the caller.
	 */
	private void sortCaptureTable(boolean log) throws SQLException {
		
		StopWatch stopWatch = new StopWatch();		
		
		String query = getXMLQueries().getQuery("callSortCapture", conn).getSql();
		
		CallableStatement statement = conn.prepareCall(query);
							
		try {
			
			statement.execute();
					
		} catch (SQLException e) {
			ctx.write(StringUtils.exceptionToString(e));	
		} finally {
			if (statement != null)  {
				statement.close();
			}
		}
        
        if (log) stopWatch.end("Method sortCaptureTable");
	}
	
	/**
	 * Reads every capture row as type, definition CLOB and sequence. For each row it derives a
	 * name and dependencies through SqlRecognizer, picks a unique file name, writes the changelog
	 * and, for tables and views, a comments changelog. It then records the outcome back in the
	 * table with updateCaptureTable.
	 */
	private void processCaptureTable(boolean log) throws SQLException {
						
		StopWatch stopWatch = new StopWatch();		
		
		String queryCaptureTable = getXMLQueries().getQuery("queryCaptureTable", conn)
				.getSql();
		
		PreparedStatement pstatement = conn.prepareStatement(queryCaptureTable);
		 
		ResultSet rs = null;
		try {
			
			rs = pstatement.executeQuery();

			int counter = 0;
			int badFile = 0;
			
			while (rs.next()) {

				List<String> names = null;
			    List<String> deps = null;

			    String sql = null;
			    String name = null;
			    String depList = null;
			    
			    String fileName = null;
							
				// Column positions 1 to 3 must match the select order of the queryCaptureTable
				// query.
				String type = rs.getString(1);
				
				Clob meta = rs.getClob(2);				
				int seq = rs.getInt(3);
				
				String clobData;
								
				try {
					// A CLOB read failure stops the whole loop with break, not just this row, so
					// later rows get no changelog.
					clobData = StringUtils.trim(StringUtils.clobToString(meta));
				} catch (IOException e1) {
					ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e1.getMessage()));
					break;
				}
				
				// Types listed in ddlChangeTypes are stored as DDL; all others hold SXML and are
				// converted first. The converted text only feeds the recognizer: the changelog
				// below is written from clobData as captured.
				if (ddlChangeTypes.containsKey(type)) {
					// just remove the row trigger garbage
					sql = clobData.replace("REFERENCING FOR EACH ROW","");
				} else {
					// its sxml, which is what we need to convert to ddl first.		
					sql = getDdlFromSXML(clobData, type);
				}

				// Run the recognizer over our SQL to harvest some meta data		
				SqlRecognizer recognizer = null;
			    try {
					// A recognizer failure also ends the loop for all remaining rows.
					recognizer = new SqlRecognizer(sql);
				} catch (Exception e) {
					ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"),e.getMessage()));
					break;
				}
			    names = recognizer.getObjectNames();		       			    
			    deps = recognizer.getReferencedTypes();				
				
			    // not having a name (empty list), happens for Constraints, grants etc.
			    if (names != null && names.size() > 0) {
			    	// Only the first recognized name is used, with double quotes removed, so "Emp"
			    	// becomes Emp.
			    	name = names.get(0).replaceAll("\"","");
			    }
			    
			    if (deps != null && deps.size() > 0) {
			        // Dependencies are joined, stripped of quotes and upper-cased: "Emp" and dept
			        // become EMP,DEPT.
			        depList = String.join(",", deps);
			        //getting rid of double quotes.
			        depList = depList.replaceAll("\"","").toUpperCase();
			    }
			    
			    // Sort out the filenames.
				if (name != null) {
					// Lower-casing happens after the name is built, so uniqueness is tested on the
					// final key. A second EMP table gets emp_table1.xml, and a third gets
					// emp_table2.xml.
					fileName = (name + "_" + type + ".xml").toLowerCase();
					
					int count = 1;
					while (file_names.containsKey(fileName)){
						fileName = (name + "_" + type + (count++) + ".xml").toLowerCase();
					}
					file_names.put(fileName, true);
					
				}else {
					// No Name
					// Must be Constraints and Grants.
					
					if (name == null && (type.equals("REF_CONSTRAINT") || type.equals("ROLE_GRANT") || type.equals("OBJECT_GRANT") || type.equals("SYSTEM_GRANT") || type.equals("MATERIALIZED_VIEW_LOG"))) {
						// Increment the counter to fake the file name so changelog still gets generated.
						fileName = (type + counter++ + ".xml").toLowerCase(); 

						// Nameless rows share one counter across all types, so the numbering does
						// not restart per type: ref_constraint0.xml can be followed by
						// object_grant1.xml.
						file_names.put(fileName, true);
							
					} else {
						// Shouldnt ever get here, but just in case toss a warning, but carry on processing 
						fileName =(type + "_BAD_" + badFile++ + ".xml").toLowerCase();
						// Marked false so doSchemaExport lists it as unparsed and leaves it out of
						// the controller; the file itself is still written below.
						file_names.put(fileName, false);
					}
					
				}
				
				// Generate Changelog file.
				try {
					
					// A null name leaves the %OBJECT_NAME% placeholder unreplaced in getChangeLog.
					if (name == null)  {
						writeChangeLog(fileName, type, null, clobData);
					}else {
						writeChangeLog(fileName, type, name, clobData);				
					}						
				} catch (IOException e) {
					ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));
					break;
				}
				
				// Grab the comments and add them to a file
				if (name != null && (type.equalsIgnoreCase("TABLE") || type.equalsIgnoreCase("VIEW") ) )
				{
					
					try {
							
						// Any failure here, whether fetching or writing the comments, is
						// swallowed, and the object's own changelog stays in place.
						String comments = getComments(name);
						// fileName is reassigned before the write, so once this line runs, the row
						// update below records the comments file name instead of the object's file
						// name.
						fileName = (name+"_comments"+".xml").toLowerCase();
						writeChangeLog(fileName, "COMMENT", name, comments);
						
						// Success, record it for the controller file
						file_names.put(fileName, true);
						
					}
					catch(Exception e) {						
						// Something must have gone wrong, but carry on processing
					}					
				}
				
				
				// A row without dependencies is stored with a null list and a count of 0.
				updateCaptureTable(name, depList, deps == null ? 0 : deps.size(), fileName, seq, type);		
								
			}
			
		} finally {
			if (pstatement != null)  {
				pstatement.close();
			}
			if (rs != null)  {
				rs.close();
			}			
		}
		
		if (log) stopWatch.end("Method parseCaptureTableRecords");
		
	}


	/**
	 * Runs the catalogued ddlSetup statement first on the same connection, then concatenates every
	 * CLOB the comments query returns for the object name. Returns an empty string when there are
	 * no rows and throws any error to the caller.
	 */
	private String getComments(String oName) throws Exception {
	
		String querycomments = getXMLQueries().getQuery("querycomments", conn)
				.getSql();
		
		String ddlSetup = getXMLQueries().getQuery("ddlSetup", conn).getSql();
		
		StringBuilder sb = new StringBuilder();
		
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
    	try {
            
    		// The setup statement is closed before the variable is reused, so only the comments
    		// statement is left for the finally block.
    		stmt = conn.prepareStatement(ddlSetup);        	
        	stmt.executeQuery();        
            stmt.close();
      	    
			stmt = conn.prepareStatement(querycomments);
			
			stmt.setString(1, oName);

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				Clob clob = rs.getClob(1);
				sb.append(StringUtils.clobToString(clob));
			}			
			
			return sb.toString();
					
		} finally {
			
			if (rs != null)  {
				rs.close();
			}
			if (stmt != null)  {
				stmt.close();
			}
		}    
	}
	

    /**
     * Header and footer bracket the include lines that writeControllerFile writes between them.
     */
    private String getControllerHeader() {
    	
    	return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
    			        "<databaseChangeLog\n" + 
    					"  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n" + 
    					"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
    					"  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n" + 
    					"                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.1.xsd\">\n";
    }
    
    private String getControllerFooter() {    	
    	return "</databaseChangeLog> \n";
    }
    
    /**
     * The %FILE% placeholder is filled with the file name as given, with no XML escaping.
     */
    private String getControllerInclude(String fileName) {    	
    	String include = "  <include file=\"%FILE%\"/> \n";
    	include = StringUtils.replaceVal("%FILE%", fileName, include); 
    	
    	return include;
    }        
        
    /**
     * Writes controller.xml in the context's current directory with one include per name, in list
     * order. An IO error is reported and not thrown, so callers go on as if it had been written.
     */
    private void writeControllerFile(LinkedList<String> files){
    	try {    
    		    		    	    
    		String fileName = "controller.xml".toLowerCase();
    		    		
    		try (BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(fileName.toLowerCase())))) {
	    		
    			writer.write(getControllerHeader());
    		
    			for (String file : files) {
    				writer.write(getControllerInclude(file));
    			}
    		    	    	    		
    			writer.write(getControllerFooter()); 
    		}
    		   	
    	} catch(IOException e){
    		ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),e.getMessage()));
    		return;
    		} 

    }

    /**
     * Types whose capture text is already DDL, mapped to the extension changelog element that
     * getChangeLog uses for them. For example, FUNCTION renders as n0:createOracleFunction.
     * Membership is also what makes processCaptureTable skip the SXML conversion.
     */
    private static final HashMap<String, String> ddlChangeTypes = new HashMap<String, String>(){

        private static final long serialVersionUID = 1L;

        {
            put("CONSTRAINT","createOracleConstraint");
        	put("REF_CONSTRAINT","createOracleRefConstraint");
        	put("DIMENSION","createOracleDimension");
        	put("FUNCTION","createOracleFunction");
        	put("PROCEDURE","createOracleProcedure");        	
        	put("PACKAGE_SPEC","createOraclePackageSpec");
        	put("PACKAGE_BODY","createOraclePackageBody");
        	put("TYPE_SPEC","createOracleTypeSpec");
        	put("TYPE_BODY","createOracleTypeBody");      	
        	put("PUBLIC_SYNONYM","createOraclePublicSynonym");
        	put("SYNONYM","createOracleSynonym");
        	put("OBJECT_GRANT","createOracleGrant");
        	put("DB_LINK","createOracleDbLink");
        	put("PUBLIC_DB_LINK","createOracleDbLink");
        	put("TRIGGER","createOracleTrigger");
        }         
    };

    

	/**
	 * Runs the full export in a fixed order: load the capture table, process its rows into files,
	 * sort, report unparsed files, write the controller from file_names, then drop the package and
	 * the table. The drops run even after an SQLException in the earlier steps.
	 */
	public void doSchemaExport(boolean report, boolean pubSyns, boolean grants) {
		
    	// Insert into capture table
		
		try {
			
			ctx.write("\n"+Messages.getString("LB_FLAGS"));
			ctx.write(Messages.getString("LB_GRANTS") + "\t\t" +grants + "\n");
			ctx.write(Messages.getString("LB_SYNS") + "\t\t" + pubSyns+ "\n");
			
			// The two flags are applied during loading, so PUBLIC_SYNONYM and OBJECT_GRANT are
			// never captured when they are off.
			loadCaptureTable(report, pubSyns, grants);
			
			 // Process the capture table
			processCaptureTable(report);	 
			
	    	sortCaptureTable(report);
    	
			// Started after sorting, so the time it reports covers only the reporting and
			// controller stage.
			StopWatch stopWatch = new StopWatch();
			
			// Files marked false are listed for the user but are still present on disk.
			if (file_names.containsValue(false)) {
				ctx.write("\n"+Messages.getString("LB_NO_PARSE"));
				
				for (Map.Entry<String, Boolean> entry : file_names.entrySet())
				{					
				    String key = entry.getKey();
				    Boolean state = entry.getValue();
				    
				    if (!state) ctx.write(key + "\n");
				   
				}
			}
			
			// Only entries marked true are included, in the order they were first added to
			// file_names.
			LinkedList<String> includes = new LinkedList<String>();
			
			// need to process in order of processing.
			for (Map.Entry<String, Boolean> entry : file_names.entrySet())
			{					
			    String key = entry.getKey();
			    Boolean state = entry.getValue();
			    
			    if (state) includes.add(key);
			   
			}				
			
	    	/// Write out the controller file
	    	writeControllerFile(includes);
	    	
	    	if (report) stopWatch.end("Method createExportChangeLogs");
	    	
		} catch (SQLException e) {
			ctx.write("createExportChangeLogs");
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
		} 	    	
		
        try {
        	dropCapturePackage();
		} catch (CustomSqlException e) {
			ctx.write("dropCapturePackage");
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
		}	        

       try {
        	dropCaptureTable();
		} catch (CustomSqlException e) {
			ctx.write("dropCaptureTable");
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
		}
	}
	
	/**
	 * Fetches one object's definition: SXML types come back as reserialized XML, and all other
	 * types come back as DDL text. PUBLIC_SYNONYM and PUBLIC_DB_LINK are mapped to SYNONYM and
	 * DB_LINK with PUBLIC bound as the third parameter of the public query.
	 */
	public String getObjectFromDb(String oType, String oName) throws Exception	{
		
    	String objectType = oType.toUpperCase();
    	String objectName = oName;    	    	
    	PreparedStatement pstatement = null;    	
    	ResultSet rs = null;    	    	    
    	String result = null;
    	
    	
    	try {
        	// The type has already been upper-cased, so lower-case input such as table still takes
        	// the SXML path.
        	if(isSxmlType(objectType.toUpperCase())){
        		
        		String querysxml = getXMLQueries().getQuery("querysxml", conn)
        				.getSql();
        		
       			pstatement = conn.prepareStatement(querysxml);
        		
        		
        	} else if (objectType.equals("PUBLIC_SYNONYM")) {
        		
        		String queryddl = getXMLQueries().getQuery("queryddlPublic", conn)
        				.getSql();
        		
            	pstatement = conn.prepareStatement(queryddl);
            	objectType = "SYNONYM";
            	pstatement.setString(3, "PUBLIC");  
        		
        	} else if (objectType.equals("PUBLIC_DB_LINK")) {
        		
        		String queryddl = getXMLQueries().getQuery("queryddlPublic", conn)
        				.getSql();
        		
            	pstatement = conn.prepareStatement(queryddl);
            	objectType = "DB_LINK";
            	pstatement.setString(3, "PUBLIC");  
        		
        	} else {
        		
        		String queryddl = getXMLQueries().getQuery("queryddl", conn)
        				.getSql();

        		pstatement = conn.prepareStatement(queryddl);
       		
        	}
        	                        	
            // Parameters 1 and 2 are bound after the branch so that the mapped type, for example
            // SYNONYM rather than PUBLIC_SYNONYM, is what the query receives.
            pstatement.setString(1, objectType);
            pstatement.setString(2, objectName);        	        	        	        
        	
        	rs = pstatement.executeQuery();
        	        	        	
        	// If several rows come back, only the last one is kept.
        	while (rs.next()) {    	 
    			result = rs.getString(1);
        	 }
        	
        	// External entities and external DTD loading are switched off before the SXML text is
        	// parsed; the document is then written back out with getStringFromDocument.
        	if (isSxmlType(oType.toUpperCase())) {
            	
            	DocumentBuilderFactory dbf =
            		     DocumentBuilderFactory.newInstance();
            		  // do not resolve external entities or DTDs
            		  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            		  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            		  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            		  dbf.setExpandEntityReferences(false);
            		  DocumentBuilder db = dbf.newDocumentBuilder();
            		  InputSource is = new InputSource();
            		  is.setCharacterStream(new StringReader(result));

            		  Document doc = db.parse(is);       
            		
            	return getStringFromDocument(doc);
            	
        	} else {
        		// DDL  
        		
        		// Remove "CREATE OR REPLACE" if present as they all are once generated
        		// and the user maybe looking to create it.
        		result = StringUtils.replaceVal("CREATE OR REPLACE ", "", result);
        		
        		// left trim
        		return StringUtils.ltrim(result);        			
        	}
    		    		        	        	        		

    	} finally {
			
			if (rs != null)  {
				rs.close();
			}
			if (pstatement != null)  {
				pstatement.close();
			}   		
    	}
		
	}
	
	/**
	 * Writes a fixed single-include master changelog. The name argument only chooses the output
	 * file (lower-cased); the include entry is the literal text in the template.
	 */
	public void writeMasterLog(String name) throws IOException {

		BufferedWriter writer = new BufferedWriter(new FileWriter(ctx.prependCD(name.toLowerCase())));	    		
	
		String changeLog = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
					 	   "<databaseChangeLog\n" + 
				 		   "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n" + 
				 		   "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + 
				 		   "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n" + 
				 		   "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.1.xsd\">\n" +
				 		   "  <include file=\"{filename.xml}\"/> \n" +
				 		   "</databaseChangeLog> \n"; 
		
		   try (writer) {
			   writer.write(changeLog);
		   }


	}

	/**
	 * Public entry for one object: oType and oName come first and the file name last, the reverse
	 * of the private overload's order. An empty or missing definition prints a message and writes
	 * no file, and a lookup failure prints the same message and is rethrown.
	 */
	public void writeChangeLog(String oType, String oName, String fileName) throws Exception {
		
		String ddlXml = null;					    
		
		try {
			ddlXml = getObjectFromDb(oType, oName);
			
			if (ddlXml == null || ddlXml.length() == 0) {
				ctx.write(Messages.getString("LB_NO_OBJECT"));
				return;
			}
			
		} catch (Exception e) {
			ctx.write(Messages.getString("LB_NO_OBJECT"));
			throw e;
		}
		    
	    // Reached only with a non-empty definition, which becomes the changelog source as
	    // returned.
	    writeChangeLog(fileName, oType, oName, ddlXml );
		
	}    	

	//ORDS
	public void writeOrdsChangeLog(String fileName, String module, boolean enable, boolean privs) throws SQLException, IOException {
		// Exports one ORDS module when module is given, or the whole schema otherwise, and writes
		// the returned script as a SCRIPT changelog; errors are reported and rethrown.
		CallableStatement stmt = null;
		Clob script =  null;
		try{
			String ordsQuery = null;
			if(module != null ){				
				// The booleans travel as integers and the block turns them back into PL/SQL
				// booleans: enable true binds 0, and case when 0=0 then gives true.
				ordsQuery="begin ? := ords_export.export_module(P_MODULE_NAME => ?, P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end, P_INCLUDE_PRIVS => case when ?=0 then true else false end); end;";
				stmt = conn.prepareCall(ordsQuery);
				stmt.registerOutParameter(1, Types.CLOB);
				stmt.setString(2, module);
				stmt.setInt(3, enable ? 0 : 1);
				stmt.setInt(4, privs ? 0 : 1);
			} else {
				ordsQuery="begin ? := ords_export.export_schema(P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end , P_INCLUDE_PRIVS => case when ?=0 then true else false end); end; ";
				stmt = conn.prepareCall(ordsQuery);
				stmt.registerOutParameter(1, Types.CLOB);
				stmt.setInt(2, enable ? 0 : 1);
				stmt.setInt(3, privs ? 0 : 1);
			}
			stmt.execute();
			script = stmt.getClob(1);
			
			writeChangeLog(fileName, "SCRIPT", "ordsRestExport", StringUtils.clobToString(script));
				
		}catch (SQLException e){
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
			throw e;
		}catch (IOException ioe){
			ctx.write(MessageFormat.format(Messages.getString("LB_IO_ERROR"),ioe.getMessage()));
			throw ioe;
		}finally {
			if(stmt != null) {
				try {stmt.close();} catch (SQLException e) { /* eat it */ };
			}
		}
		
	}
	
	/**
	 * Picks the APEX exporter with newApexVersion, runs its capture with the stored arguments, and
	 * writes each returned script as a SCRIPT changelog. A controller file is written only when
	 * more than one file results.
	 */
	public void writeApexChangeLog() throws Exception {
		
        LinkedList<String> names = new LinkedList<String>();      
		
        ApexExportInterface genApex = null;
        
       	if (newApexVersion(conn)){
    		genApex = new APEXExport(true);	  
		} else {
			genApex = new APEXExportV1(true);	
		}

       	genApex.setConnection(conn);                 	
       	genApex.setOutStream(ctx.getOutputStream());               	                 	
       	genApex.setCWD(FileUtils.getCWD(ctx));       
               	       	
		try {
								
			genApex.processArgs(_apexArgs);			
			genApex.doCapture();
			
	        LinkedHashMap<String, Clob> data = genApex.getClobData();
			
			for(Map.Entry<String, Clob> item : data.entrySet())
	        {
				String fileName = item.getKey();
	            // replace changes every occurrence of .sql in the name, not only the suffix:
	            // f100.sql becomes f100.xml.
	            fileName = fileName.replace(".sql", ".xml");
	            
	            names.add(fileName);    	            	                        
	            Clob script = item.getValue();
	            writeChangeLog(fileName, "SCRIPT", "apexObject", StringUtils.clobToString(script));
	        }
			
			// With no data nothing is reported; with one file only its name is reported and no
			// controller is written.
			if (data.size() > 1 ) {
				
				writeControllerFile(names);			
				ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), "controller.xml".toLowerCase()));				
			
			} else if (data.size() == 1 ) {
				
				String filename = (String)data.keySet().toArray()[0];
				ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), filename.replace(".sql", ".xml")));				
			}									            			

		} catch (Exception e) {
			ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"),e.getMessage()));
			throw e;
		}				
	}
	
	  /**
	   * Fills the changelog template for one object and returns the text, or null if the schema
	   * name cannot be read. The changeset id is a fresh random UUID, so regenerating the same
	   * object gives a different id, and the owner is the connection's current schema.
	   */
	  private String getChangeLog(String oType, String oName, String ddlXml) {
		  
    	String change = null;
    	String schema = "";
      	    	
      	try {
			schema = conn.getSchema();
		} catch (SQLException e) {
			ctx.write("getChangeLog");
			ctx.write(MessageFormat.format(Messages.getString("LB_SQL_ERROR"),e.getMessage()));
			return null;
		}
      	
    	change = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
        		 "<databaseChangeLog \n" + 
        		 "\txmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n" + 
        		 "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" + 
        		 "\txmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n" + 
        		 "\txsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n" + 
        		 "\thttp://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.6.xsd\">\n" + 
        		 "\t<changeSet id=\"%ID%\" author=\"%AUTHOR%\">\n" +
        		 "\t\t<n0:%CHANGE_TYPE% objectName=\"%OBJECT_NAME%\" objectType=\"%OBJECT_TYPE%\" ownerName=\"%OWNER_NAME%\" %SOURCE_TYPE% replaceIfExists=\"true\">\n" + 
        		 "\t\t\t<n0:source><![CDATA[%SOURCE%]]></n0:source>\n" +
        		 "\t\t</n0:%CHANGE_TYPE%>\n" +
        		 "\t</changeSet>\n" +
        		 "</databaseChangeLog>\n";
				
    	
    	// replaceVal is applied to the whole template once per placeholder, and ddlXml is placed
    	// inside CDATA as it stands.
    	change = StringUtils.replaceVal("%ID%", UUID.randomUUID().toString(), change);
    	
    	if (change != null) {
    		
    		change = StringUtils.replaceVal("%AUTHOR%", "Generated", change);
    		
        	if (oName != null) {
        	  	change = StringUtils.replaceVal("%OBJECT_NAME%", oName.replaceAll("\"",""), change);    	
        	}
        	    	    
    		if(oType != null) {
            	change = StringUtils.replaceVal("%OBJECT_TYPE%", oType, change);
        	}

    		if(schema != null) {
            	change = StringUtils.replaceVal("%OWNER_NAME%", schema, change);
        	}
        	
    		change = StringUtils.replaceVal("%SOURCE%", ddlXml, change);
        	
        	// The change element is chosen in order. SXML types get createSxmlObject, COMMENT and
        	// SCRIPT get runOracleScript with sourceType STRING, and every other type gets the
        	// element from ddlChangeTypes.
        	if(isSxmlType(oType.toUpperCase())) {
        		change = StringUtils.replaceVal("%CHANGE_TYPE%", "createSxmlObject", change);
        	} else if(oType.equalsIgnoreCase("COMMENT")){
        		change = StringUtils.replaceVal("%CHANGE_TYPE%", "runOracleScript", change);
        		change = StringUtils.replaceVal("%SOURCE_TYPE%", "sourceType=\"STRING\"", change);
        	} else if(oType.equalsIgnoreCase("SCRIPT")){
        		change = StringUtils.replaceVal("%CHANGE_TYPE%", "runOracleScript", change);
        		change = StringUtils.replaceVal("%SOURCE_TYPE%", "sourceType=\"STRING\"", change);
        	} else{
         		change = StringUtils.replaceVal("%CHANGE_TYPE%", ddlChangeTypes.get(oType), change);
     		}
            // Clears the placeholder for the branches that did not set a source type, so no
            // %SOURCE_TYPE% text is left in the element.
            change = StringUtils.replaceVal("%SOURCE_TYPE%", "", change);
     	}
		return change;		
	}


	/**
	 * Stores the array reference as given, and writeApexChangeLog reads it later.
	 */
	public void setApexArgs(String[] apexArgs) {
		_apexArgs = apexArgs;	
	}
    
}
