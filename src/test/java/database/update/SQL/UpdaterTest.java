/*
 * Creates a three-column table in an in-memory H2 database through a connection of its own. It
 * then checks that formatTableUpdate, given no rows, prints each column's type name on its own
 * line in column order.
 */
package database.update.SQL;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

public class UpdaterTest {

	@Test
	public void formatTableUpdatePrintsScratchTableColumnTypes() throws Exception {
		new File("log").mkdirs();
		// A named in-memory H2 database exists only while some connection to it is open, so this
		// connection stays open until the updater is closed.
		Connection server = DriverManager.getConnection("jdbc:h2:mem:schema", "updateuser", "CHANGE_ME");
		server.createStatement().execute("CREATE TABLE scratch_table (id INTEGER, name VARCHAR(20), opened TIMESTAMP)");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("driver", "org.h2.Driver");
		params.put("user", "updateuser");
		params.put("pass", "CHANGE_ME");
		params.put("url", "jdbc:h2:mem:schema");
		params.put("update", "log/sqlUpdateStatus");
		Updater updater = new Updater(params);

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			updater.formatTableUpdate("scratch_table", new Vector<String[]>());
		} finally {
			System.setOut(out);
			updater.close();
			server.close();
		}
		// H2's metadata reports VARCHAR as CHARACTER VARYING.
		assertEquals("INTEGER\nCHARACTER VARYING\nTIMESTAMP\n", buffer.toString());
	}

}
