/*
 * Each test builds an update folder of generated .xls dumps and runs DatabaseUpdateProcessor.main
 * on it. main is pointed through system properties at an in-memory H2 database and, when
 * databaseFile is set, at an Access file created with Jackcess. Standard output and standard error
 * are captured together and searched for expected messages. Afterwards the tests check the Access
 * rows, the status file under log, the lock file and the backup folder. The log folder and system
 * properties are shared between tests, so setUp and tearDown reset them.
 */
package database.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.IOLocker;

/**
 * One test a job of the program, run through main as a user starts it.
 */
public class DatabaseUpdateProcessorTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private File updates;
  private File mdb;

  @Before
  public void setUp() throws Exception {
    // Deleting the status files stops times recorded by an earlier test from making this test's
    // dumps look already applied.
    new File("log").mkdirs();
    new File("log/sqlUpdateStatus").delete();
    new File("log/accessUpdateStatus").delete();
    System.setProperty("url", "jdbc:h2:mem:PrivateLabel");
    System.setProperty("driver", "org.h2.Driver");
    updates = temp.newFolder("updates");
    mdb = new File(temp.newFolder("access"), "PrivateLabel.mdb");
  }

  @After
  public void tearDown() {
    // The Access target is set only by tests that need it, so it is cleared here to keep it out of
    // later tests; url and driver are set again in every setUp.
    System.clearProperty("databaseFile");
  }

  /** Rows 0-3 are headers and column 0 is not read. */
  private void writeDump(String name, String[]... rows) throws Exception {
    File file = new File(updates, name);
    WritableWorkbook wb = Workbook.createWorkbook(file);
    WritableSheet sheet = wb.createSheet("Sheet1", 0);
    // Header text goes only in column 1 of rows 0 to 3; data rows start at row 4.
    for(int r = 0; r < 4; r++) {
      sheet.addCell(new Label(1, r, "header " + r));
    }
    for(int r = 0; r < rows.length; r++) {
      for(int c = 0; c < rows[r].length; c++) {
        sheet.addCell(new Label(c, r + 4, rows[r][c]));
      }
    }
    wb.write();
    wb.close();
    // Backdating by a minute keeps the dump older than any status time written during the run.
    // Status times are whole seconds, so a file written in the same second could otherwise look
    // newer.
    file.setLastModified(System.currentTimeMillis() - 60000);
  }

  /**
   * Creates an Access file whose two tables each hold a text, a date and a long column, plus an
   * empty backup folder and one dump per table.
   */
  private void writeAccessDatabase() throws Exception {
    new File(mdb.getParentFile(), "backup").mkdir();
    Database db = Database.create(mdb);
    for(String table : new String[] {"Cases Version 2", "Refunds"}) {
      new TableBuilder(table)
          .addColumn(new ColumnBuilder("Name", DataType.TEXT))
          .addColumn(new ColumnBuilder("Opened", DataType.SHORT_DATE_TIME))
          .addColumn(new ColumnBuilder("Count", DataType.LONG))
          .toTable(db);
    }
    db.close();
    // Row 1 is fully valid, row 2 is blank, row 3 has text in the count column, and row 4 has only
    // a name. The tests expect only Alpha and x to be stored.
    writeDump("CaseDump.xls",
        new String[] {"skip", "Alpha", "4/11/2011 2:09:48 PM", "3"},
        new String[] {"", "", "", ""},
        new String[] {"skip", "Beta", "", "many"},
        new String[] {"", "x", "", ""});
    writeDump("Refund Details.xls", new String[] {"skip", "Gamma", "", "5"});
    System.setProperty("databaseFile", mdb.getPath());
  }

  /**
   * Both streams are restored in finally, so an exception from main cannot leave later test output
   * captured.
   */
  private String run(String... args) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PrintStream capture = new PrintStream(buffer, true);
    System.setOut(capture);
    System.setErr(capture);
    try {
      DatabaseUpdateProcessor.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buffer.toString();
  }

  private List<Map<String, Object>> rows(String tableName) throws Exception {
    // The file is reopened on each call so it shows what main wrote, and it is closed before
    // returning.
    Database db = Database.open(mdb);
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    for(Map<String, Object> row : db.getTable(tableName)) {
      rows.add(row);
    }
    db.close();
    return rows;
  }

  @Test
  public void sqlRunReportsNoRowsWritten() throws Exception {
    // No databaseFile is set, so only the SQL target runs. It is expected to read CaseDump.xls for
    // scratch_table and report 0 rows written.
    writeDump("CaseDump.xls", new String[] {"skip", "Alpha", "", "3"});
    String output = run(updates.getPath());
    assertTrue(output, output.contains("Reading update for table: scratch_table from file CaseDump.xls"));
    assertTrue(output, output.contains("SQL: jdbc:h2:mem:PrivateLabel\nscratch_table: 0"));
  }

  @Test
  public void accessRunAppendsConvertedRowsAndPrunesBackups() throws Exception {
    writeAccessDatabase();
    File backupDir = new File(mdb.getParentFile(), "backup");
    // Nine old backups, with i = 0 the oldest at 100000 ms and each later one 100000 ms newer.
    // After the run, fewer than 8 must remain and the oldest must be gone.
    for(int i = 0; i < 9; i++) {
      File old = new File(backupDir, "backup_PrivateLabel.mdb_" + i);
      old.createNewFile();
      old.setLastModified(100000L * (i + 1));
    }
    String output = run(updates.getPath());

    assertTrue(output, output.contains("Cases Version 2: 2"));
    assertTrue(output, output.contains("Refunds: 1"));
    List<Map<String, Object>> cases = rows("Cases Version 2");
    assertEquals(2, cases.size());
    assertEquals("Alpha", cases.get(0).get("Name"));
    // GregorianCalendar months count from 0, so 3 is April, and 2:09:48 PM becomes 14:09:48.
    assertEquals(new GregorianCalendar(2011, 3, 11, 14, 9, 48).getTime(), cases.get(0).get("Opened"));
    assertEquals(3L, ((Number) cases.get(0).get("Count")).longValue());
    assertEquals("x", cases.get(1).get("Name"));
    // The x row had an empty count cell, and it is stored as 0.
    assertEquals(0L, ((Number) cases.get(1).get("Count")).longValue());
    assertEquals("Gamma", rows("Refunds").get(0).get("Name"));

    String status = new String(Files.readAllBytes(new File("log/accessUpdateStatus").toPath()));
    // Each status line is the table name, a caret and a time in DateParser's yyyy-MM-dd HH:mm:ss
    // form.
    assertTrue(status, status.matches("(?s).*Cases Version 2\\^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
    assertFalse(new File(mdb.getParentFile(), "PrivateLabel.mdb.lock").exists());
    String[] backups = backupDir.list();
    assertTrue(backups.length + " backups", backups.length < 8);
    assertFalse(new File(backupDir, "backup_PrivateLabel.mdb_0").exists());
  }

  @Test
  public void missingFieldLeavesOnlyItsColumnEmpty() throws Exception {
    writeAccessDatabase();
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("databaseFile", mdb.getPath());
    params.put("update", "log/accessUpdateStatus");
    DatabaseUpdater access = new database.update.MSAccess.Updater(params);
    Vector<String[]> raw = new Vector<String[]>();
    // The updater is called directly with raw values. The test expects a null first value to leave
    // only Name empty while the third value still fills Count.
    raw.add(new String[] {null, "4/11/2011 2:09:48 PM", "3", null});
    access.addUpdateData("Refunds", raw);
    access.update(new HashMap<String, GregorianCalendar>());
    access.close();
    Map<String, Object> row = rows("Refunds").get(0);
    assertEquals(null, row.get("Name"));
    assertEquals(3L, ((Number) row.get("Count")).longValue());
  }

  @Test
  public void laterRunSkipsFilesThatAreNotNewer() throws Exception {
    writeAccessDatabase();
    run(updates.getPath());
    // The second run reads the status times the first run wrote, skips both dumps and has nothing
    // left to send. The count staying at 2 shows nothing was appended twice.
    String output = run(updates.getPath());
    assertTrue(output, output.contains("Skipping update for file " + new File(updates, "CaseDump.xls")
        + ". Associated table Cases Version 2 is already up to date in database MSAccess: PrivateLabel.mdb"));
    assertTrue(output, output.contains("Skipping update for database MSAccess: PrivateLabel.mdb raw update is empty"));
    assertEquals(2, rows("Cases Version 2").size());
  }

  @Test
  public void wrongUseIsReported() {
    assertTrue(run().contains("Usage:  java DatabaseUpdateProcessor <updateDir>"));
    // The log folder is removed only after the first two checks, so the third run fails on opening
    // its log. setUp recreates the folder for the next test.
    String output = run("no-such-folder");
    assertTrue(output, output.contains("java.io.FileNotFoundException: targetDir no-such-folder does not exist or is not a directory"));
    for(File file : new File("log").listFiles()) {
      file.delete();
    }
    new File("log").delete();
    output = run(updates.getPath());
    assertTrue(output, output.contains("java.io.FileNotFoundException: Error opening log/databaseUpdate.log"));
  }

  @Test
  public void lockedDatabaseIsNotUpdated() throws Exception {
    writeAccessDatabase();
    // The lock file is taken beforehand through IOLocker and never released; the temporary folder
    // removes it afterwards. With the lock held, the test expects no rows and no backup.
    assertTrue(IOLocker.getInstance(mdb.getParent()).lock(mdb.getName()) != null);
    String output = run(updates.getPath());
    assertTrue(output, output.contains("Failed to lock database PrivateLabel.mdb"));
    assertTrue(output, output.contains("Aborting update, could not connect to database"));
    assertEquals(0, rows("Cases Version 2").size());
    assertEquals(0, new File(mdb.getParentFile(), "backup").list().length);
  }

  @Test
  public void databaseIsAddedOnce() throws Exception {
    DatabaseUpdateProcessor processor = new DatabaseUpdateProcessor(updates.getPath());
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("driver", "org.h2.Driver");
    params.put("url", "jdbc:h2:mem:once");
    params.put("update", "log/sqlUpdateStatus");
    // The second updater has the same parameters as the first and is rejected, while a different
    // url is accepted, so duplicates are expected to be found by parameters rather than by object
    // identity.
    assertTrue(processor.addDatabase(new database.update.SQL.Updater(params)));
    assertFalse(processor.addDatabase(new database.update.SQL.Updater(params)));
    params.put("url", "jdbc:h2:mem:other");
    assertTrue(processor.addDatabase(new database.update.SQL.Updater(params)));
  }
}
