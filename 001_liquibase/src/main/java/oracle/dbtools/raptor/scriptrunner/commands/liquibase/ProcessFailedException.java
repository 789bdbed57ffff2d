/*
 * Checked exception pairing a replaceable message with the exception that caused the failure, kept
 * in its own field for getOriginalException rather than passed on as the standard cause.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

public class ProcessFailedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	String Message = null;
	Exception originalException;
	
	@Override
	public String getMessage() {
		return Message;
	}
	
	public Exception getOriginalException() {
		return originalException;
	}
	
	public void setMessage(String message) {
		Message = message;
	}
	
	public ProcessFailedException(Exception e, String message)
	{
		this.Message = message;
		this.originalException = e;
	}
}
