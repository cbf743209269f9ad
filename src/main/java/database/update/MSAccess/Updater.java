/*
 * Appends spreadsheet-derived rows to a local Access database file through Jackcess, guards the
 * file with an IOLocker lock and keeps timestamped copies of it. update() drives the flow. It
 * calls connect() to lock and open the file and backup() to copy it. Then, for each table whose
 * source file is newer than its recorded time, it runs formatTableUpdate() to turn raw strings
 * into column-typed values and adds them. The growth in row count becomes that table's result and
 * refreshes its recorded time, which writeModifiedTimes then saves. The database stays open after
 * update(); close() closes it, releases the lock and calls cleanUp() to trim old backups.
 */
package database.update.MSAccess;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Index;
import com.healthmarketscience.jackcess.Table;

import database.update.DatabaseUpdater;

import exceptions.DatabaseConnectionCreationException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import util.DateParser;
import util.IOLocker;

/**
 * 
 * Database updater for local Microsoft Access databases
 *
 */
public class Updater extends DatabaseUpdater {
	
	/**
	 * Key in the constructor's parameter map that names the database file path; it must be present
	 * and non-empty.
	 */
	private final static String FILE_KEY = "databaseFile";
	private final static String TYPE = "MSAccess";
	/**
	 * Null until connect() opens the file; close() acts only when it is set.
	 */
	private Database database;
	/**
	 * Stored as an absolute path so getParent() gives the directory used both for the lock and for
	 * backup/.
	 */
	private File databaseFile;
	/**
	 * Token returned by IOLocker.lock() in connect(); null means the lock was refused, and close()
	 * hands it back to unlock().
	 */
	private String lockID;
	
	// Default maximum number of backups to retain is 8
	private final static int MAX_BACKUPS = 8;
	// Default backup directory is backup/
	private final static String BACKUP_PREFIX = "backup_";
	/**
	 * Resolved against the database file's directory, not the working directory.
	 */
	private final static String BACKUP_DIR = "backup/";
	// Default option to attempt largest number of removals to satisfy threshold
	private final static int MAX_REMOVAL_ATTEMPTS = 10;
	
	/**
	 * Throws when the file parameter is missing or empty, so every constructed instance has a
	 * databaseFile. Each mapping pairs a source spreadsheet name with the Access table its rows
	 * are added to.
	 */
	public Updater(HashMap<String, String> params) throws DatabaseConnectionCreationException{
		super(params);
		String fileName = params.get(FILE_KEY);
		if(fileName != null && !fileName.equals("")){
			databaseFile = new File(fileName).getAbsoluteFile();
			
			filenameTableNameMapping.put("EntitlementUsageDetails.xls", "PIN_Usage");
			filenameTableNameMapping.put("CaseDump.xls", "Cases Version 2");
			filenameTableNameMapping.put("ContactDump.xls", "Contacts");
			filenameTableNameMapping.put("OrderDetails.xls", "Orders");
			filenameTableNameMapping.put("Refund Details.xls", "Refunds");
		} else{
			throw new DatabaseConnectionCreationException("Error reading database file value");
		}
	}

	/**
	 * Locks the file's name through the IOLocker for its directory and only then opens it. Returns
	 * true only when the database object is set. A missing file or a refused lock leaves database
	 * null and returns false without opening anything.
	 */
	@Override
	public boolean connect() {
		boolean retval = false;
		try {
			if(databaseFile != null && databaseFile.exists()){
				lockID = IOLocker.getInstance(databaseFile.getParent()).lock(databaseFile.getName());
				if(lockID != null){
					database = Database.open(databaseFile);
					System.out.println("Opened database at " + databaseFile.getName());
				} else{
					System.err.println("Failed to lock database " + databaseFile.getName());
				}
			} else{
				System.err.println("Error opening database file");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// close() releases the lock only for an open database
			IOLocker.getInstance(databaseFile.getParent()).unlock(lockID);
		} finally {
			if (database != null){
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Every pending table starts with a result of 0, so tables that are skipped, unknown or
	 * failing still appear in getResults(). Nothing changes unless connect() and then backup()
	 * both succeed; backup() is not tried when connect() fails. The database is left open, so
	 * close() must follow.
	 */
	@Override
	public void update(HashMap<String, GregorianCalendar> fileModifiedTimes){
		// Initialize update results to 0
		for(String tableName : updateRawData.keySet()){
			results.put(tableName, 0);
		}
		
		if(connect() && this.backup()){
			DateParser dp = new DateParser();
			for(String tableName : updateRawData.keySet()){
				GregorianCalendar updateFileLastModifiedTime = fileModifiedTimes.get(tableName);
				// A table is processed when it has no recorded time, or when both times exist and
				// the source file's is later. A recorded time with no source time means skip.
				if(tableModifiedTimes.get(tableName) == null ||
						(updateFileLastModifiedTime != null &&
						tableModifiedTimes.get(tableName) != null &&
						updateFileLastModifiedTime.after(tableModifiedTimes.get(tableName)))){
					
					System.out.println("Processing table update for table: " + tableName);
					Table table = null;
					try {
						table = database.getTable(tableName);
						if(table != null){
							Vector<Object[]> formattedTableUpdate = formatTableUpdate(table.getName(), updateRawData.get(tableName));
							if(formattedTableUpdate != null && formattedTableUpdate.size() > 0){
								System.out.println("Table " + tableName + " update rows: " + formattedTableUpdate.size());
								// Success is measured as growth in the table's row count. Only
								// growth records a count and stamps the table with the current
								// time, so a batch that adds nothing stays eligible on the next
								// run.
								int beforeNumRows = table.getRowCount();
								table.addRows(formattedTableUpdate);
								int afterNumRows = table.getRowCount();
								if(afterNumRows > beforeNumRows){
									results.put(tableName, (afterNumRows - beforeNumRows));
									tableModifiedTimes.put(tableName, new GregorianCalendar());
								}
							}
						} else{
							System.err.println("Skipping unknown table " + tableName);
						}
					} catch(IOException e){
						String message = e.getMessage();
						// A uniqueness failure is reported on stdout and stops only this table;
						// other IOExceptions print their stack trace. In both cases the loop moves
						// on to the next table and this table's result stays 0.
						if(message.startsWith("New row [") && message.contains("] violates uniqueness constraint for index")){
							System.out.println("Error: Table update for table " + tableName + " violates uniqueness constraints. Aborting table update.");
						}else{
							System.err.println(e.getMessage());
							e.printStackTrace();
						}
					} catch (NumberFormatException e){
						if(table != null){
							// Dumps every index of the table to help trace the failing value.
							for(Index index : table.getIndexes()){
								System.err.println("Index: " + index.toString() + "\n========================");
							}
						}
						e.printStackTrace();
					} catch (NullPointerException e){
						if(table != null){
							// Diagnostics only: prints the first index and its cursor.
							Index index = table.getIndexes().get(0);
							try {
								System.err.println("Cursor: " + index.cursor().toString());
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							System.err.println("Index: " + index.toString());
						}
						e.printStackTrace();
					}
				} else{
					System.out.println("Skipping table " + tableName + " already up to date with time " + dp.readableGregorian(tableModifiedTimes.get(tableName)));
				}
			}
			// Saves the recorded times, including those refreshed above, to the status file so
			// later runs can skip unchanged tables.
			writeModifiedTimes(tableModifiedTimes, updateStatusFile);
		}
		else{
			System.err.println("Aborting update, could not connect to database");
		}
	}

	/**
	 * The lock release and backup trimming sit in finally, so they run even when closing the
	 * database fails. Nothing happens if connect() never opened the database.
	 */
	@Override
	public void close() {
		if (database != null) {
			try {
				database.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOLocker.getInstance(databaseFile.getParent()).unlock(lockID);
				cleanUp();
			}
		}
		
	}

	@Override
	public String getDatabaseType() {
		return TYPE;
	}

	/**
	 * Deletes the oldest backups of this database file from backup/ until fewer than MAX_BACKUPS
	 * remain, trying at most MAX_REMOVAL_ATTEMPTS deletions per call. Example: with 12 backups it
	 * deletes 5 and stops at 7 after 5 attempts. With 17 it stops after 10 attempts with 7 left
	 * and prints the threshold message.
	 */
	@Override
	public void cleanUp() {
		try{
			int removalAttempts = 0;
			final String backupName = BACKUP_PREFIX + databaseFile.getName();
			// Backups are listed from BACKUP_DIR beside the database file, where backup() writes
			// them; a missing directory yields an empty list.
			final File backupDir = new File(databaseFile.getParent(), BACKUP_DIR);
			File[] backupFiles = backupDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Matches every backup of this database, whatever its timestamp suffix.
					return name.startsWith(backupName);
				}
			});
			if(backupFiles == null){
				backupFiles = new File[0];
			}
			// Oldest backups first
			Arrays.sort(backupFiles, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Comparing the sign of the long difference avoids truncating it to an int.
					long diff = a.lastModified() - b.lastModified();
					return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
				}
			});
			String[] backups = new String[backupFiles.length];
			for(int j = 0; j < backupFiles.length; j++){
				backups[j] = backupFiles[j].getName();
			}
			int i = 0;
			// Remove the oldest backups until fewer than MAX_BACKUPS remain
			while(backups.length - i >= MAX_BACKUPS && removalAttempts < MAX_REMOVAL_ATTEMPTS){
				String oldestFileName = backups[i];
				if(oldestFileName.startsWith(BACKUP_PREFIX)){
					// A failed delete does not advance i, so the same file is tried again, and
					// each try uses up an attempt.
					if(new File(backupDir, backups[i]).delete()){
						System.out.println("Removing old backup: " + oldestFileName);
						i++;
					} else{
						System.err.println("Failure removing old backup: " + oldestFileName);
					}
				} else{
					System.out.println("Skipping " + oldestFileName);
					i++;
				}
				removalAttempts++;
			}
			if(removalAttempts == MAX_REMOVAL_ATTEMPTS){
				System.err.println("Maximum backup threshold reached");
			}
		} catch (NumberFormatException e){
			System.err.println("Error determining number of existing backups in: " + BACKUP_DIR);
			e.printStackTrace();
		}
	}

	@Override
	public HashMap<String, Integer> getResults() {
		return results;
	}

	@Override
	public String getName() {
		return TYPE + ": " + databaseFile.getName();
	}

	/**
	 * Turns each raw string row into an Object[] laid out in the table's column order, parsing
	 * each field by its column's Jackcess type. Raw field k goes to column k. The raw row's last
	 * field is a timestamp that is never written, so columns from that position on stay null.
	 * Example: with three columns, the raw row {"5", "x", ts} fills columns 0 and 1 and leaves
	 * column 2 null. A conversion failure drops that whole row, and the other rows still go
	 * through.
	 */
	@Override
	protected Vector<Object[]> formatTableUpdate(String tableName, Vector<String[]> rawRowData) {
		Vector<Object[]> formattedTableUpdate = new Vector<Object[]>(rawRowData.size());
		Table table = null;
		try {
			// If the table cannot be read, the method returns an empty vector.
			table = database.getTable(tableName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(table != null){
			Object[] thisRow = null;
			int columnIndex;
			int i = 0;
			Column column;
			String data = null;
			Object finalData;
			DataType dataType;
			Iterator<Column> columnIterator;
			StringBuilder rowString;
			while(i < rawRowData.size()){
				thisRow = new Object[table.getColumns().size()];
				columnIndex = 0;
				finalData = null;
				data = null;
				rowString = new StringBuilder();
				for(columnIterator = table.getColumns().iterator(); columnIterator.hasNext();){
					column = columnIterator.next();
					dataType = column.getType();
					finalData = null;
					data = null;
					try {
						// An empty raw row never matches here (length - 1 is -1), so it throws at
						// the read below and lands in the ArrayIndexOutOfBoundsException handler.
						if(columnIndex == rawRowData.get(i).length - 1){
							// This is the date_modified timestamp inserted into the rawData field
							// don't bother with writing to the database
							break;
						} else{
							data = rawRowData.get(i)[columnIndex];
							// A missing value leaves its column empty whatever the column type,
							// and the next raw field goes to the next column.
							if(data == null){
								finalData = "";
								columnIndex++;
							} else{
								if(dataType == DataType.BINARY){
									finalData = data;
								} else if (dataType == DataType.BOOLEAN){
									finalData = Boolean.parseBoolean(data);
								} else if (dataType == DataType.BYTE){
									finalData = Byte.parseByte(data);
								} else if (dataType == DataType.DOUBLE){
									finalData = Double.parseDouble(data);
									if(column.isVariableLength()){
										System.out.println("Column " + column.getName() + " is variable length for a DOUBLE, forcing fixed length");
										column.setVariableLength(false);
									}
								} else if (dataType == DataType.FLOAT){
									finalData = Float.parseFloat(data);
								} else if (dataType == DataType.GUID){
									finalData = data;
								} else if (dataType == DataType.INT){
									finalData = Integer.parseInt(data);
								} else if (dataType == DataType.LONG){
									// An empty string becomes 0 only for LONG; empty text in an
									// INT, NUMERIC, BYTE, DOUBLE or FLOAT column throws
									// NumberFormatException and drops the row.
									finalData = 0l;
									if(!data.equals("")){
										finalData = Long.parseLong(data);
									}
								} else if (dataType == DataType.MEMO){
									finalData = data;
								} else if (dataType == DataType.MONEY){
									finalData = data;
								} else if (dataType == DataType.NUMERIC){
									finalData = Integer.parseInt(data);
								} else if (dataType == DataType.OLE){
									finalData = data;
								} else if (dataType == DataType.SHORT_DATE_TIME){
									DateParser dp = new DateParser();
									finalData = dp.convertExcelDateToGregorian(data);
									if(column.isVariableLength()){
										System.out.println("Column " + column.getName() + " is variable length for a SHORT_DATE_TIME, forcing fixed length");
										column.setVariableLength(false);
									}
								} else if (dataType == DataType.TEXT){
									finalData = data;
								} else {
									// An unexpected type leaves a null value in the row but keeps
									// the row. getSQLType() can throw SQLException, which drops
									// the row.
									System.err.println("Error in datum conversion. Encountered unexpected SQL type: " + dataType.getSQLType());
								}
								thisRow[columnIndex] = finalData;
								// rowString collects the values converted so far and is printed
								// when a later field fails.
								rowString.append(finalData);
								rowString.append(",");
								columnIndex++;
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
						thisRow = null;
						break;
					} catch (NumberFormatException e){
						e.printStackTrace();
						System.err.println("Error converting types: " +
								"Column " + column.getName() + " of type " + column.getType() +
								" in table " + table.getName());
						System.err.println("Data: " + data);
						System.err.println("Row: " + rowString.toString());
						
						// Trash this row to avoid currupting DB
						thisRow = null;
						break;
					} catch (ArrayIndexOutOfBoundsException e){
						e.printStackTrace();
						System.err.println("Inconsistency between database " + this.getName() + " and table " + table.getName() + " update schemas, skipping row");
						System.err.println("ColumnIndex: " + columnIndex);
						System.err.println("RowField: " + i);
						System.err.println("Row: " + rowString.toString());
						thisRow = null;
						break;
					}
				}
				// Null marks a row dropped by one of the handlers above.
				if(thisRow != null){
					formattedTableUpdate.add(thisRow);
				}
				i++;
			}
		}
	
		return formattedTableUpdate;
	}

	@Override
	public boolean backup() {
		boolean retval = false;
		GregorianCalendar timeStamp = new GregorianCalendar();
		// Fields are joined without padding or separators, so names can collide; a collision
		// overwrites the earlier backup because of REPLACE_EXISTING.
		String timeStampString = "" +
									timeStamp.get(GregorianCalendar.YEAR) +
									(timeStamp.get(GregorianCalendar.MONTH) + 1) +
									timeStamp.get(GregorianCalendar.DAY_OF_MONTH) +
									timeStamp.get(GregorianCalendar.HOUR_OF_DAY) +
									timeStamp.get(GregorianCalendar.MINUTE) +
									timeStamp.get(GregorianCalendar.SECOND);
		String backupFile = databaseFile.getParent() + "/" + BACKUP_DIR + BACKUP_PREFIX + databaseFile.getName() + "_" + timeStampString;
		System.out.println("Creating backup file: " + backupFile);
		try {
			Files.copy(databaseFile.toPath(), new File(backupFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			retval = new File(backupFile).exists();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Success needs the copy to complete and the file to exist afterwards.
		if(retval){
			System.out.println("Backup successful for " + this.getName());
		} else{
			System.err.println("Backup failed for " + this.getName());
		}
		return retval;
	}
}
