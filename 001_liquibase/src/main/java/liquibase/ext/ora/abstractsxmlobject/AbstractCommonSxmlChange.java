package liquibase.ext.ora.abstractsxmlobject;

import liquibase.ext.ora.change.AbstractOracleChange;

/**
 * A change of an object given by its SXML document.
 */
public abstract class AbstractCommonSxmlChange extends AbstractOracleChange {

	public AbstractCommonSxmlChange() {
	}
}
