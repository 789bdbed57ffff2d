/*
 * Carries the object and the change-set data of an Oracle extension statement from its change to
 * the generators and the executor. AbstractOracleChange.fill and the DropProcedureStatement
 * constructor set these fields; generators read name, owner, type and source to build SQL, and
 * ActionLogTableManager also reads id, author and file for its rows.
 */
package liquibase.ext.ora.statement;

import liquibase.statement.AbstractSqlStatement;

/**
 * Root of every Oracle extension statement: the object it acts on and the change set it comes
 * from. SqlClExecutor runs these statements itself.
 */
public abstract class AbstractOracleStatement extends AbstractSqlStatement {

	private String objectName;
	/**
	 * Written by setObjectOwner but read through getOwnerName; the two accessor names differ.
	 */
	private String objectOwner;
	private String objectType;
	private String source;
	/**
	 * False unless set; CreateOracleObjectChange passes its Boolean with null read as false, and
	 * the PL/SQL generator then adds OR REPLACE.
	 */
	private boolean replaceIfExists;
	/**
	 * Id, file and author come from the change set and stay null when the change has none.
	 */
	private String id;
	private String file;
	private String author;

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getOwnerName() {
		return objectOwner;
	}

	public void setObjectOwner(String objectOwner) {
		this.objectOwner = objectOwner;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isReplaceIfExists() {
		return replaceIfExists;
	}

	public void setReplaceIfExists(boolean replaceIfExists) {
		this.replaceIfExists = replaceIfExists;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
