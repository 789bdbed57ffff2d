package liquibase.ext.ora.change;

import liquibase.change.AbstractChange;
import liquibase.ext.ora.statement.AbstractOracleStatement;

/**
 * Root of the Oracle extension changes: the object a change acts on. Id, file and author of the
 * change set can be set but have no getter, so they are no change attributes and stay out of the
 * checksum.
 */
public abstract class AbstractOracleChange extends AbstractChange {

	private String objectName;
	private String ownerName;
	private String objectType;
	private String source;
	private String id;
	private String file;
	private String author;

	public AbstractOracleChange() {
	}

	/**
	 * Copies the change set and the object of another change.
	 */
	public AbstractOracleChange(AbstractOracleChange change) {
		setChangeSet(change.getChangeSet());
		objectName = change.objectName;
		ownerName = change.ownerName;
		objectType = change.objectType;
		source = change.source;
		id = change.id;
		file = change.file;
		author = change.author;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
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

	public void setId(String id) {
		this.id = id;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Fills a statement with this change's object and the id, file and author of its change set.
	 */
	protected <S extends AbstractOracleStatement> S fill(S stmt) {
		stmt.setObjectName(getObjectName());
		stmt.setObjectOwner(getOwnerName());
		stmt.setObjectType(getObjectType());
		stmt.setSource(getSource());
		if (getChangeSet() != null) {
			stmt.setId(getChangeSet().getId());
			stmt.setFile(getChangeSet().getFilePath());
			stmt.setAuthor(getChangeSet().getAuthor());
		}
		return stmt;
	}
}
