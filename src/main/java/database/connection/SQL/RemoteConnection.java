/*
 * Opens a JDBC connection in the constructor, after loading the driver class, and keeps it for the
 * object's whole life, so close must come last. Driver and connection failures become
 * DatabaseConnectionCreationException. getSchemaInfo reads column type names from the connection's
 * metadata. In getSchemaInfo and close, SQL errors are printed rather than thrown, so a failed
 * lookup returns an empty or partial list.
 */
package database.connection.SQL;

import database.connection.DatabaseConnection;

import exceptions.DatabaseConnectionCreationException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * 
 * JDBC connection to a remote SQL database, opened when it is created
 *
 */
public class RemoteConnection implements DatabaseConnection {

	private Connection connection;

	public RemoteConnection(String url, String user, String pass, String driverClassName) throws DatabaseConnectionCreationException {
		try {
			// Loading the driver class by name lets older JDBC drivers register with
			// DriverManager; an unknown name fails here as ClassNotFoundException.
			Class.forName(driverClassName);
			connection = DriverManager.getConnection(url, user, pass);
		} catch (ClassNotFoundException e) {
			throw new DatabaseConnectionCreationException("Error loading database driver " + driverClassName);
		} catch (SQLException e) {
			throw new DatabaseConnectionCreationException("Error connecting to database " + url + ": " + e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Vector<String> getSchemaInfo(String tableName) {
		Vector<String> columnTypes = new Vector<String>();
		ResultSet columns = null;
		try {
			DatabaseMetaData metaData = connection.getMetaData();
			// Unquoted names are stored in upper case by some databases
			columns = metaData.getColumns(null, null, metaData.storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName, null);
			// Each metadata row describes one column, and JDBC orders them by table and then
			// column position; TYPE_NAME is the database's own name for the type.
			while(columns.next()){
				columnTypes.add(columns.getString("TYPE_NAME"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when reading fails; the null check
			// covers getMetaData or getColumns throwing before a cursor exists.
			try {
				if(columns != null){
					columns.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return columnTypes;
	}

}
