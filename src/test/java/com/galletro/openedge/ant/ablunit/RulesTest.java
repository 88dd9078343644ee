/*
 * Checks the naming and validation rules of the utilities, test, DB connection and task setters
 * without running any client: each test builds the object, feeds it good and bad values and
 * compares the strings derived from them.
 */
package com.galletro.openedge.ant.ablunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.galletro.openedge.ant.ablunit.util.Utilities;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void executableFollowsSystemAndEnvironment() {
		// On Windows a null environment defaults to the GUI client and TTY matches in any case;
		// Linux gets _progres even when gui is asked for.
		assertEquals("prowin32.exe", Utilities.getUtilities("Windows 10").getExecutable(null));
		assertEquals("prowin32.exe", Utilities.getUtilities("Windows 10").getExecutable("gui"));
		assertEquals("_progres.exe", Utilities.getUtilities("Windows 10").getExecutable("TTY"));
		assertEquals("_progres", Utilities.getUtilities("Linux").getExecutable("gui"));
	}

	@Test
	public void testNameMustBeAnExistingProcedureOrClass() throws Exception {
		File text = folder.newFile("Notes.txt");
		ABLUnitTest test = new ABLUnitTest();
		// A text file and a missing .cls are both rejected, an existing Orders.P with an
		// upper-case extension is accepted, and the outfile is Test-ABLUnit- plus the base name.
		assertThrows(IllegalArgumentException.class, () -> test.setName(text.getPath()));
		assertThrows(IllegalArgumentException.class, () -> test.setName(folder.getRoot() + "/Missing.cls"));
		test.setName(folder.newFile("Orders.P").getPath());
		assertEquals("Test-ABLUnit-Orders", test.getOutfile());
	}

	@Test
	public void dbNameWithSlashMustBeALocalDbFile() throws Exception {
		DBInfo db = new DBInfo();
		// A name with a slash must be an existing file ending in .db; its string then carries the
		// absolute path and -N TCP but no host or port.
		assertThrows(BuildException.class, () -> db.setName(folder.getRoot() + "/missing.db"));
		assertThrows(BuildException.class, () -> db.setName(folder.newFile("sports.txt").getPath()));
		File local = folder.newFile("sports.db");
		db.setName(local.getPath());
		assertEquals("-db " + local.getAbsolutePath() + " -N TCP", db.getDbString());
	}

	@Test
	public void dbStringHoldsEveryGivenOption() {
		DBInfo db = new DBInfo();
		db.setName("sports");
		db.setHost("localhost");
		db.setPort("5555");
		db.setUserId("tester");
		db.setPassword("secret");
		// Options come in a fixed order: -db, -N TCP, -H, -S, -U, -P.
		assertEquals("-db sports -N TCP -H localhost -S 5555 -U tester -P secret", db.getDbString());
	}

	@Test
	public void environmentAndFormatIgnoreCase() {
		ABLUnitTask task = new ABLUnitTask();
		task.setEnvironment("TTY");
		// The environment is stored lower-cased, and the format becomes a lower-case extension on
		// the outfile.
		assertEquals("tty", task.getEnvironment());
		ABLUnitTest test = new ABLUnitTest();
		test.setFormat("XML");
		test.setOutfile("orders");
		assertEquals("orders.xml", test.getResultsFileName());
	}
}
