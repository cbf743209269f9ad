package database.connection;

import java.util.Vector;

/**
 * 
 * Connection to a target database
 *
 */
public interface DatabaseConnection {

	/**
	 * Declares no checked exception, so each implementation must deal with its own close failures.
	 */
	public void close();

	/**
	 * Column type names of the given table, in column order
	 */
	public Vector<String> getSchemaInfo(String tableName);

}
