/*
 * Checked exception that keeps its message in its own field, which can be replaced after
 * construction and is what getMessage returns.
 */
package liquibase.ext.ora.generator;

public class CustomSqlException extends Exception {

    private static final long serialVersionUID = 1L;
    String Message = null;
    
	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}
 
    public CustomSqlException(String message) {
        this.Message = message;
    }
}
