package exceptions;

/**
 * 
 * Thrown when a database updater or its connection can't be created
 *
 */
public class DatabaseConnectionCreationException extends Exception {

	/**
	 * Fixed serialization version; change it only if the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public DatabaseConnectionCreationException(String message) {
		super(message);
	}

}
