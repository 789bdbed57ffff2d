/*
 * Carries the name, owner, source and change set details of a directory to drop, and reports
 * DIRECTORY as its type.
 */
package liquibase.ext.ora.droporacledirectory;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropDirectoryStatement 
	extends AbstractCommonPlSqlStatement 
{
    @Override
    public String getObjectType() {
        return "DIRECTORY";
    }
}
