/*
 * Reads spreadsheet update files from a directory, passes their rows to each registered
 * DatabaseUpdater, and then runs each updater. A caller builds the processor on an existing
 * directory, registers updaters with addDatabase, and then calls updateDB. updateDB scans for .xls
 * files and asks every updater which table each file maps to and whether that table is stale. For
 * each stale table it collects the first sheet's rows into that updater. File modification times
 * are gathered per table into one map that is passed to every updater's update call, and
 * printStats then reports each updater's results.
 */
package database.update;

import database.update.SQL.Updater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class DatabaseUpdateProcessor {
  
  /**
   * Last-modified time of the file most recently read for each table name, filled while reading
   * and passed to every updater's update; when several files feed one table, only the last file's
   * time is kept.
   */
  private HashMap<String,GregorianCalendar> updateFileModifiedTimes;
  private String targetDirName;
  private File targetDirFile;
  private static final String UPDATE_FILE_EXTENSION = ".xls";
  /**
   * Rows before index 4 and column 0 are skipped; indices are zero-based, as
   * Sheet.getCell(col,row) uses them.
   */
  private static final int START_ROW = 4;
  private static final int START_COL = 1;
  private Vector<DatabaseUpdater> databases;
  private Logger logger;

  public DatabaseUpdateProcessor(String targetDir) throws FileNotFoundException {
    this(targetDir,false);
  }

  public DatabaseUpdateProcessor(String targetDir, boolean checkMailUpdate) throws FileNotFoundException {
    try {
      // Handlers accumulate on this named logger, so each new processor adds another append-mode
      // handler writing to the same file.
      logger = Logger.getLogger("test");
      FileHandler fileHandler = new FileHandler("log/databaseUpdate.log",true);
      fileHandler.setFormatter(new SimpleFormatter());
      logger.addHandler(fileHandler);
      logger.setLevel(Level.ALL);
      targetDirName = targetDir;
      targetDirFile = new File(targetDirName);
      // A missing or non-directory target, or a log file that cannot be opened, escapes the
      // constructor as FileNotFoundException.
      if(!(targetDirFile.exists() && targetDirFile.isDirectory())) {
        throw new FileNotFoundException("targetDir " + targetDir + " does not exist or is not a directory");
      }
      databases = new Vector<DatabaseUpdater>();
      updateFileModifiedTimes = new HashMap<String, GregorianCalendar>();
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it is rethrown here unchanged;
      // otherwise the branch below would rewrap the directory error as a log-file error.
      throw e;
    } catch (IOException e) {
      throw new FileNotFoundException("Error opening log/databaseUpdate.log: " + e);
    }


  }

  public boolean  addDatabase(DatabaseUpdater newDatabase) {
    // Vector.contains uses equals(Object), so an updater with the same class, name and database
    // type as a registered one is rejected and false is returned.
    return (!databases.contains(newDatabase) && databases.add(newDatabase));
  }

  private void readUpdate() {
    // Only names ending in .xls are read, and each file is offered to every registered updater in
    // turn.
    for(File file : targetDirFile.listFiles()) {
      if(file.getName().endsWith(UPDATE_FILE_EXTENSION)) {
        readTableUpdate(file);
      }
    }
    System.out.println("Table updates have been read.");
    System.out.println("============================");
  }

  private void readTableUpdate(File file) {
    for(DatabaseUpdater database : databases) {
      // Each updater maps the bare file name to its own table; a file with no mapping is skipped
      // for that updater only.
      String tableName = database.getTable(file.getName());
      if(tableName == null || tableName.equals("")) {
        System.err.println("Skipping null table for file " + file.toString());
        continue;
      }
      if(database.shouldUpdateTable(file,tableName)) {
        System.out.println("Reading update for table: " + tableName + " from file " + file.getName() + " in database " + database.getName());
        Workbook wb = null;
        try {
          wb = Workbook.getWorkbook(file);
          Sheet sheet = wb.getSheet(0);

          int columnCount = sheet.getColumns();
          Vector<String[]> thisTableUpdate = new Vector<String[]>();
          // Only the first sheet is read; the cells from column 1 onward land in thisRow from
          // index 0, so the array's last slot is never filled.
          for(int row = START_ROW; row < sheet.getRows(); row++) {
            String[] thisRow = new String[columnCount];
            StringBuilder rowDataString = new StringBuilder();
            for(int col = START_COL; col < columnCount; col++) {
              String cellDataString;

	      try {
		cellDataString = sheet.getCell(col,row).getContents();
	      } catch(ArrayIndexOutOfBoundsException e) {
		cellDataString = "";
	      }
              thisRow[col-START_COL] = cellDataString;
              rowDataString.append(cellDataString);
              rowDataString.append(",");
            }
            // Each cell adds its text plus a comma, so an all-empty row is exactly columnCount - 1
            // characters long; e.g. with 5 columns, four empty cells give ",,,," (length 4), which
            // is not above 4, so the row is dropped, while any nonempty cell keeps it.
            if(rowDataString.toString().length()>columnCount - START_COL) {
              thisTableUpdate.add(thisRow);
            }
          }
          // The time and the rows are recorded only after the whole sheet parses, so a file that
          // fails to read leaves no entry for its table.
          GregorianCalendar lastModified = new GregorianCalendar();
          lastModified.setTimeInMillis(file.lastModified());

          updateFileModifiedTimes.put(tableName,lastModified);
          database.addUpdateData(tableName,thisTableUpdate);
        } catch (NullPointerException e) {
	  e.printStackTrace();
        } catch (IOException e) {
	  e.printStackTrace();
        } catch (BiffException e) {
	  e.printStackTrace();
        } finally {
          // Closing in finally releases the workbook even when parsing throws.
          if(wb != null) {
            wb.close();
          }
        }

      } else {
        System.out.println("Skipping update for file " + file.toString() + ". Associated table " + tableName + " is already up to date in database " + database.getName());
      }
    }
  }


  public void updateDB() {
    long startTime = System.currentTimeMillis();
    readUpdate();

    for(DatabaseUpdater database : databases) {
      // An updater that received no rows is neither updated nor closed.
      if(database.getRawUpdateSize()>0) {
        System.out.println("Running update for database: " + database.getName());
        database.update(updateFileModifiedTimes);
        database.close();
      } else {
        System.out.println("Skipping update for database " + database.getName() + " raw update is empty");
      }
      System.out.println("============================");
    }

    long endTime = System.currentTimeMillis();
    // Each timestamp is truncated to whole seconds before subtracting; e.g. a run from 1999 ms to
    // 2001 ms reports 1 second.
    System.out.println("Database Update Time Elapsed (seconds): " + (endTime/1000 - startTime/1000));
  }

  public void printStats() {
    StringBuilder output = new StringBuilder();
    for(DatabaseUpdater database : databases) {
      output.append(database.getName() + "\n");
      HashMap<String,Integer> theseResults = database.getResults();
      for(Map.Entry<String,Integer> entry : theseResults.entrySet()) {
	output.append(entry.getKey() + ": " + entry.getValue() + "\n");
      }
      output.append("-------------------------\n");
    }
    output.append("================================\n");
    // trim drops the final newline before printing.
    System.out.println(output.toString().trim());
  }

  public static void main(String[] args) {
    DatabaseUpdateProcessor d = null;
    try {
      HashMap<String,String> pl_sqlDatabase = new HashMap<String, String>();
      // The driver and url system properties override the built-in defaults, and each status file
      // under log/ records per-table update times between runs.
      pl_sqlDatabase.put("driver", System.getProperty("driver", "net.sourceforge.jtds.jdbc.Driver"));
      pl_sqlDatabase.put("user", "updateuser");
      pl_sqlDatabase.put("pass", "CHANGE_ME");
      pl_sqlDatabase.put("url", System.getProperty("url", "jdbc:jtds:sqlserver://dbhost.example:1433/PrivateLabel/PrivateLabel"));
      pl_sqlDatabase.put("update", "log/sqlUpdateStatus");
      // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which the catch below
      // turns into the usage message.
      d = new DatabaseUpdateProcessor(args[0]);
      d.addDatabase(new Updater(pl_sqlDatabase));
      // A second, Access-based updater is added only when the databaseFile system property is set,
      // and it keeps its own status file.
      if(System.getProperty("databaseFile") != null) {
        HashMap<String,String> accessDatabase = new HashMap<String, String>();
        accessDatabase.put("databaseFile", System.getProperty("databaseFile"));
        accessDatabase.put("update", "log/accessUpdateStatus");
        d.addDatabase(new database.update.MSAccess.Updater(accessDatabase));
      }
      d.updateDB();
      d.printStats();
    } catch(ArrayIndexOutOfBoundsException e) {
      if(args.length<1) {
        System.err.println("Usage:  java DatabaseUpdateProcessor <updateDir>");
      } else {
        e.printStackTrace();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

}
