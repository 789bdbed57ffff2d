/*
 * Carries a job's name, owner, source and change set details, and reports JOB as its type.
 */
package liquibase.ext.ora.createoraclejob;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

public class CreateJobStatement 
	extends AbstractCommonPlSqlStatement 
{
	  @Override
	  public String getObjectType() 
	  {
	    return "JOB";
	  }
}
