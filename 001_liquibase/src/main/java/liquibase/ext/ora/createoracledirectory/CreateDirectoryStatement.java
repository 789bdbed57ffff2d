/*
 * Carries a directory's name, owner, source and change set details, and reports DIRECTORY as its
 * object type.
 */
package liquibase.ext.ora.createoracledirectory;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateDirectoryStatement 
	extends AbstractCommonPlSqlStatement 
{
	@Override
    public String getObjectType() {
        return "DIRECTORY";
    }

}
