/*
 * Holds a connection to a remote SQL database built from url, user, pass and driver parameters,
 * using the same update steps as the Access updater but writing no rows. update() zeroes each
 * pending table's result. For tables due an update it computes a row-count growth that is always
 * zero, so results stay 0 and no recorded times change. formatTableUpdate() only prints the schema
 * of scratch_table and returns an empty vector, backup() always reports success and cleanUp() does
 * nothing.
 */
package database.update.SQL;

import database.connection.SQL.RemoteConnection;
import database.update.DatabaseUpdater;

import exceptions.DatabaseConnectionCreationException;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * 
 * Updater for remote SQL database
 *
 */
public class Updater extends DatabaseUpdater {

	private static final String TYPE = "SQL";
	private static final String URL_KEY = "url";
	private static final String USER_KEY = "user";
	private static final String PASS_KEY = "pass";
	private static final String DRIVER_KEY = "driver";
	private String user;
	private String pass;
	private String url;
	private String driverClassName;
	
	/**
	 * Created in the constructor; update() fills it and getResults() returns it.
	 */
	private HashMap<String, Integer> results;
	
	/**
	 * The parameters are read without checks, and the RemoteConnection is created here, so
	 * connect() only tests that it exists.
	 */
	public Updater(HashMap<String, String> params) throws DatabaseConnectionCreationException {
		super(params);
		
		url = params.get(URL_KEY);
		user = params.get(USER_KEY);
		pass = params.get(PASS_KEY);
		driverClassName = params.get(DRIVER_KEY);
		
		results = new HashMap<String, Integer>();
		
		database = new RemoteConnection(url, user, pass, driverClassName);
		
		filenameTableNameMapping.put("CaseDump.xls", "scratch_table");
	}

	@Override
	public void close() {
		if(database != null){
			database.close();
		}

	}

	@Override
	public boolean connect() {
		return database != null;
	}

	@Override
	public String getDatabaseType() {
		return TYPE;
	}

	@Override
	public void update(HashMap<String, GregorianCalendar> fileModifiedTimes) {
		// Initialize update results to 0
		for(String tableName : updateRawData.keySet()){
			results.put(tableName, 0);
		}
		
		if(connect()){
			for(String tableName : updateRawData.keySet()){
				GregorianCalendar updateFileLastModifiedTime = fileModifiedTimes.get(tableName);
				if(tableModifiedTimes.get(tableName) == null ||
						(updateFileLastModifiedTime != null && tableModifiedTimes.get(tableName) != null &&
														updateFileLastModifiedTime.after(tableModifiedTimes.get(tableName)))){
					
					System.out.println("Processing table update for table: " + tableName);
					// No rows are written to the remote database, so the counts stay equal
					int beforeNumRows = 0;
					int afterNumRows = 0;
					if(afterNumRows > beforeNumRows){
						results.put(tableName, (afterNumRows - beforeNumRows));
						tableModifiedTimes.put(tableName, new GregorianCalendar());
					}
				} else{
					// Reached for tables whose recorded time is not older than the source file's,
					// that is, tables already up to date.
					System.err.println("Skipping unknown table " + tableName);
				}
			}
		} else{
			System.err.println("Aborting update, could not connect to database");
		}

	}

	@Override
	public void cleanUp() {

	}

	@Override
	public HashMap<String, Integer> getResults() {
		return results;
	}

	@Override
	public String getName() {
		return TYPE + ": " + url;
	}

	@Override
	protected Vector<Object[]> formatTableUpdate(String tableName, Vector<String[]> rawTableUpdate) {
		Vector<Object[]> formattedTableUpdate = new Vector<Object[]>(rawTableUpdate.size());
		if(connect()){
			// Lists the fixed table scratch_table whatever tableName is, and only when connected.
			for(String field : database.getSchemaInfo("scratch_table")){
				System.out.println(field);
			}
		}
		return formattedTableUpdate;
	}

	@Override
	public boolean backup() {
		return true;
	}

}
