/*
 * Marker statement that lets CreateSxmlObjectGenerator pick up createSxmlObject changes only.
 */
package liquibase.ext.ora.createsxmlobject;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class CreateSxmlObjectStatement extends AbstractCommonSxmlStatement {

}
