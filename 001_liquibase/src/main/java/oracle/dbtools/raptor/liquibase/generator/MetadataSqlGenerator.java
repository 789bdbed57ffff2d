package oracle.dbtools.raptor.liquibase.generator;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.ext.ora.utils.StringUtils;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

import oracle.dbtools.raptor.liquibase.core.LiquibaseActions;

/**
 * SQL for the SXML changes: the DDL that the database's DBMS_METADATA makes from the SXML document,
 * and the DROP of the object.
 */
public class MetadataSqlGenerator {

	private static final String SXML_TO_DDL = "DECLARE h NUMBER; th NUMBER; ddl CLOB; BEGIN "
			+ "h := DBMS_METADATA.OPENW(?); th := DBMS_METADATA.ADD_TRANSFORM(h, 'SXMLDDL'); "
			+ "DBMS_METADATA.SET_TRANSFORM_PARAM(th, 'SQLTERMINATOR', TRUE); "
			+ "DBMS_LOB.CREATETEMPORARY(ddl, TRUE); DBMS_METADATA.CONVERT(h, XMLTYPE(?), ddl); "
			+ "DBMS_METADATA.CLOSE(h); ? := ddl; END;";

	/**
	 * One statement for each DDL statement of the object; null, after reporting the error, when the
	 * database cannot convert the document.
	 */
	public static Sql[] getCreateSqlSxml(AbstractCommonSxmlStatement stmt, Database database) {
		String ddl;
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			try (CallableStatement call = conn.prepareCall(SXML_TO_DDL)) {
				call.setString(1, stmt.getObjectType());
				Clob doc = conn.createClob();
				doc.setString(1, stmt.getSource());
				call.setClob(2, doc);
				call.registerOutParameter(3, Types.CLOB);
				call.execute();
				ddl = StringUtils.clobToString(call.getClob(3));
			}
		} catch (Exception e) {
			LiquibaseActions.report(e, MetadataSqlGenerator.class, stmt.getFile());
			return null;
		}
		List<Sql> sqls = new ArrayList<Sql>();
		// SQLTERMINATOR ends each statement with a ";" (a "/" line after PL/SQL) on its own line.
		for (String s : ddl.split("(?m);\\s*$|^\\s*/\\s*$")) {
			if (!s.trim().isEmpty()) {
				sqls.add(new UnparsedSql(s.trim(), new DatabaseObject[0]));
			}
		}
		return sqls.toArray(new Sql[0]);
	}

	public static Sql[] getDropSqlSxml(AbstractCommonSxmlStatement stmt, Database database) {
		String type = stmt.getObjectType().toUpperCase();
		type = type.equals("PACKAGE_SPEC") || type.equals("TYPE_SPEC") ? type.substring(0, type.indexOf('_'))
				: type.equals("DB_LINK") ? "DATABASE LINK" : type.replace('_', ' ');
		String name = database.escapeObjectName(stmt.getObjectName(), Table.class);
		if (stmt.getOwnerName() != null) {
			name = database.escapeObjectName(stmt.getOwnerName(), Schema.class) + "." + name;
		}
		return new Sql[] { new UnparsedSql("DROP " + type + " " + name, new DatabaseObject[0]) };
	}
}
