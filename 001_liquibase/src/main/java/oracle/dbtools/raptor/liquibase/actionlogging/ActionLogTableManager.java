package oracle.dbtools.raptor.liquibase.actionlogging;

import java.util.Date;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.CreateTableStatement;
import liquibase.statement.core.DeleteStatement;
import liquibase.statement.core.InsertStatement;
import liquibase.structure.core.Table;

/**
 * The action log: one row in DATABASECHANGELOG_ACTIONS for each object an Oracle SXML change
 * created, deleted again when a change drops the object. The log statements begin with the
 * comments below, by which the executor tells them from the object DDL; both have one length, as
 * the executor compares that many characters.
 */
public class ActionLogTableManager {

	public static final String TABLE = "DATABASECHANGELOG_ACTIONS";

	public String addLogRecordComment = "/* action log: add */ ";
	public String delLogRecordComment = "/* action log: del */ ";
	public String LogActionSuccessMessage = "Action log updated.";

	private final Database database;

	/**
	 * Creates the action log table in the default schema when it is not there yet.
	 */
	public ActionLogTableManager(Database database) throws DatabaseException {
		this.database = database;
		String catalog = database.getDefaultCatalogName();
		String schema = database.getDefaultSchemaName();
		try {
			if (SnapshotGeneratorFactory.getInstance().has(new Table(catalog, schema, TABLE), database)) {
				return;
			}
		} catch (InvalidExampleException e) {
			throw new DatabaseException(e);
		}
		DataTypeFactory types = DataTypeFactory.getInstance();
		CreateTableStatement create = new CreateTableStatement(catalog, schema, TABLE);
		for (String column : new String[] { "ID", "AUTHOR", "FILENAME", "OBJECT_TYPE", "OBJECT_NAME", "OWNER_NAME" }) {
			create.addColumn(column, types.fromDescription("VARCHAR(255)", database));
		}
		create.addColumn("ACTION_SQL", types.fromDescription("CLOB", database));
		create.addColumn("DATEEXECUTED", types.fromDescription("DATETIME", database));
		ExecutorService.getInstance().getExecutor(database).execute(create);
	}

	/**
	 * The statement that logs the given SQL of the change: a DROP deletes the object's rows, anything
	 * else adds a row.
	 */
	public String getActionLogSql(AbstractCommonSxmlStatement stmt, String sql) {
		if (sql == null) {
			return null;
		}
		String catalog = database.getDefaultCatalogName();
		String schema = database.getDefaultSchemaName();
		SqlStatement log;
		String comment;
		if (sql.trim().toUpperCase().startsWith("DROP")) {
			log = new DeleteStatement(catalog, schema, TABLE)
					.setWhere("OWNER_NAME = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = ?")
					.addWhereParameters(stmt.getOwnerName(), stmt.getObjectName(), stmt.getObjectType());
			comment = delLogRecordComment;
		} else {
			log = new InsertStatement(catalog, schema, TABLE).addColumnValue("ID", stmt.getId())
					.addColumnValue("AUTHOR", stmt.getAuthor()).addColumnValue("FILENAME", stmt.getFile())
					.addColumnValue("OBJECT_TYPE", stmt.getObjectType())
					.addColumnValue("OBJECT_NAME", stmt.getObjectName())
					.addColumnValue("OWNER_NAME", stmt.getOwnerName()).addColumnValue("ACTION_SQL", sql)
					.addColumnValue("DATEEXECUTED", new Date());
			comment = addLogRecordComment;
		}
		// Liquibase's own generators write the values into the statement, escaped for the database.
		return comment + SqlGeneratorFactory.getInstance().generateSql(log, database)[0].toSql();
	}
}
