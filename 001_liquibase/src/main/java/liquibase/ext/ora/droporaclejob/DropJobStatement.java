/*
 * Carries the details of a job to drop, and reports JOB as its type.
 */
package liquibase.ext.ora.droporaclejob;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class DropJobStatement 
extends AbstractCommonPlSqlStatement 
{
	@Override
	public String getObjectType() 
	{
		return "JOB";
	}
}
