/*
 * Base class for a per-database updater that stores spreadsheet rows by table and remembers when
 * each table was last updated. The constructor requires a status file path, creates the file if
 * needed, and loads table times from lines of the form table^time. shouldUpdateTable compares
 * those times with a file's modification time to decide whether the file is read. Rows accumulate
 * through addUpdateData until a subclass's update applies them, and writeModifiedTimes saves the
 * times back in the same line format. Equality rests on runtime class, name and database type,
 * which the processor uses to reject duplicate registrations.
 */
package database.update;

import database.connection.DatabaseConnection;

import exceptions.DatabaseConnectionCreationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import util.DateParser;

public abstract class DatabaseUpdater {

  /**
   * A caret is a regex metacharacter, so loadModifiedTimes escapes it before splitting.
   */
  protected final String UPDATE_FILE_FIELD_SEPARATOR = "^";
  /**
   * Last applied time per table name, as loaded from the status file.
   */
  protected HashMap<String,GregorianCalendar> tableModifiedTimes;
  /**
   * Pending rows per table name, each row a String array from one spreadsheet line.
   */
  protected HashMap<String,Vector<String[]>> updateRawData;
  protected HashMap<String,Integer> results;
  protected String updateStatusFile;
  protected DatabaseConnection database;
  /**
   * Maps a file name to its table name for getTable; it starts empty here, so every file is
   * skipped unless a subclass fills it.
   */
  protected HashMap<String,String> filenameTableNameMapping;
  private static final String TABLE_UPDATE_FILE_KEY = "update";

  protected DatabaseUpdater(HashMap<String,String> params) throws DatabaseConnectionCreationException {
    tableModifiedTimes = new HashMap<String, GregorianCalendar>();
    updateRawData = new HashMap<String, Vector<String[]>>();
    results = new HashMap<String, Integer>();
    filenameTableNameMapping = new HashMap<String, String>();

    // The update entry must name a non-directory path; a missing file is created empty, so the
    // first run loads no times.
    updateStatusFile = params.get(TABLE_UPDATE_FILE_KEY);
    if(updateStatusFile != null && !updateStatusFile.equals("") && !new File(updateStatusFile).isDirectory()) {

      File newFile = null;
      try {
        newFile = new File(updateStatusFile);
        if(newFile.exists() || newFile.createNewFile()) {
          loadModifiedTimes(updateStatusFile);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Runs even after an IOException, so a status file that still does not exist becomes a
        // NullPointerException out of the constructor.
        if(newFile == null || !newFile.exists()) {
          throw new NullPointerException("Error creating new updateStatus file: " + updateStatusFile);
        }
      }
    } else {
      // A missing, empty or directory-valued update entry also fails construction.
      throw new NullPointerException("Error reading update status file value");
    }
  }

  public abstract boolean connect();
  public abstract void update(HashMap<String,GregorianCalendar> updateFileModifiedTimes);
  public abstract void close();
  public abstract void cleanUp();
  public abstract String getName();
  public abstract String getDatabaseType();
  public abstract HashMap<String,Integer> getResults();
  protected abstract Vector<Object[]> formatTableUpdate(String tableName, Vector<String[]> thisTableUpdate);

  protected boolean shouldUpdateTable(File file, String tableName) {
    boolean retval = false;
    GregorianCalendar fileLastModified = new GregorianCalendar();
    fileLastModified.setTimeInMillis(file.lastModified());
    // True when the file's absolute path is a mapping key, when the table has no recorded time, or
    // when the recorded time is strictly earlier; e.g. a recorded 10:00 and a file modified at
    // 10:05 give true, while equal times give false.
    if(filenameTableNameMapping.containsKey(file.getAbsolutePath()) ||
        !tableModifiedTimes.containsKey(tableName) || (
            tableModifiedTimes.containsKey(tableName) && tableModifiedTimes.get(tableName).before(fileLastModified)
        )) {
      retval = true;
    }
    return retval;
  }

  /**
   * Loads the last update time for each table from the given update status file
   */
  protected void loadModifiedTimes(String updateFile) {
    // The map is replaced rather than merged, so times from an earlier load are discarded.
    tableModifiedTimes = new HashMap<String, GregorianCalendar>();
    if(updateFile != null) {

      BufferedReader dataIn = null;
      FileInputStream fin = null;
      InputStreamReader inReader = null;
      try {
        fin = new FileInputStream(updateFile);
        inReader = new InputStreamReader(fin);
        dataIn = new BufferedReader(inReader);

        String line;
        DateParser dp = new DateParser();
        while((line = dataIn.readLine()) != null) {
          String[] tableFields = line.split("\\" + UPDATE_FILE_FIELD_SEPARATOR);
          // Lines with other than exactly two fields, such as blank lines or times that contain a
          // caret, are reported and skipped.
          if(tableFields != null && tableFields.length==2) {
            tableModifiedTimes.put(tableFields[0],dp.convertSQLDateToGregorian(tableFields[1]));
          } else {
            System.err.println("Skipping malformed line: " + line);
          }
        }

      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Each stream is closed in its own try, so one failure does not stop the other closes.
        try {
          if(fin != null) {
            fin.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          if(inReader != null) {
            inReader.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        try {
          if(dataIn != null) {
            dataIn.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    } else {
      System.out.println("Skipping null update file");
    }

  }

  protected void writeModifiedTimes(HashMap<String, GregorianCalendar> tableModifiedTimes, String updateFile) {

    StringBuilder output = new StringBuilder();
    DateParser dp = new DateParser();
    for(Map.Entry<String,GregorianCalendar> entry : tableModifiedTimes.entrySet()) {
      output.append(entry.getKey());
      output.append(UPDATE_FILE_FIELD_SEPARATOR);
      // The whole file is overwritten, and the next load can recover these times only if
      // readableGregorian's output parses back through convertSQLDateToGregorian.
      output.append(dp.readableGregorian(entry.getValue()));
      output.append("\n");
    }
    BufferedWriter dataOut = null;
    FileWriter fileOut = null;
    try {
      fileOut = new FileWriter(updateFile);
      dataOut = new BufferedWriter(fileOut);
      dataOut.write(output.toString());
    } catch(IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if(dataOut != null) {
          dataOut.close();
        }
      } catch(IOException e) {
	e.printStackTrace();
      }
    }


  }

  public void addUpdateData(String tableName, Vector<String[]> thisTableUpdate) {
    if(updateRawData != null) {
      // Rows for a table already present are appended to its stored vector, so several files that
      // map to one table accumulate; otherwise the passed vector itself is stored.
      if(updateRawData.containsKey(tableName)) {
        updateRawData.get(tableName).addAll(thisTableUpdate);
      } else {
        updateRawData.put(tableName,thisTableUpdate);
      }
    }
  }

  /**
   * Overload called by equals(Object) after the class check; it compares only name and database
   * type.
   */
  public boolean equals(DatabaseUpdater db) {
    return (this.getName().equals(db.getName()) && this.getDatabaseType().equals(db.getDatabaseType()));
  }

  @Override
  public boolean equals(Object o) {
    boolean retval = false;
    // Requires the same runtime class, so updaters of different subclasses never compare equal,
    // even with matching names.
    if(o != null && o.getClass().equals(getClass())) {
      retval = this.equals((DatabaseUpdater) o);
    }
    return retval;
  }

  @Override
  public int hashCode() {
    // Mixes the status file path, name, type and the connection's class name.
    return 1000 * updateStatusFile.hashCode() + 100 * getName().hashCode() + 10 * getDatabaseType().hashCode() + database.getClass().getName().hashCode();
  }

  /**
   * Sums row counts over all tables; 0 means no file contributed rows.
   */
  public int getRawUpdateSize() {
    int retval = 0;
    if(updateRawData != null) {
      for(String tableName : updateRawData.keySet()) {
        retval += updateRawData.get(tableName).size();
      }
    }
    return retval;
  }



  public String getTable(String fileName) {
    // Returns null for an unmapped name, which the processor treats as a skip.
    return filenameTableNameMapping.get(fileName);
  }

  public abstract boolean backup();

}
