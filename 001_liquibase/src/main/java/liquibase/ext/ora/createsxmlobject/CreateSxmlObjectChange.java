package liquibase.ext.ora.createsxmlobject;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.ext.ora.rollback.RollbackOracleSxmlChange;
import liquibase.statement.SqlStatement;

/**
 * The change the Generator writes for the types it captures as SXML: the database turns the SXML
 * document into the object's DDL.
 */
@DatabaseChange(name = "createSxmlObject", description = "Create Oracle Sxml Object", priority = 1)
public class CreateSxmlObjectChange extends AbstractCommonSxmlChange {

	public String getConfirmationMessage() {
		return MessageFormat.format("{0} {1} created", getObjectType(), getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		CreateSxmlObjectStatement stmt = fill(new CreateSxmlObjectStatement());
		return new SqlStatement[] { stmt };
	}

	/**
	 * Rollback drops the object: a rollback change without source.
	 */
	protected Change[] createInverses() {
		RollbackOracleSxmlChange inverse = new RollbackOracleSxmlChange(this);
		inverse.setSource(null);
		return new Change[] { inverse };
	}
}
