/*
 * Drives the task end to end through Ant: each test configures src/test/resources/jobs.xml with
 * the temporary folder as base dir and DLC set to stubs/dlc, runs one target and asserts on the
 * captured log and on the result files left in the folder. run is the only way into Ant and log
 * collects all of its output, while check lays one overridden property over a valid set of check.*
 * properties.
 */
package com.galletro.openedge.ant.ablunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs of the task through Ant, against the stand-in client in stubs/dlc.
 */
public class JobsTest {

	/**
	 * Resolved against the JVM's working directory once, when the class loads; the propath and
	 * checks tests compare log text with these absolute paths.
	 */
	private static final String ABL = new File("example/tests").getAbsolutePath();
	private static final String DLC = new File("stubs/dlc").getAbsolutePath();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new instance per test method, so this buffer starts empty for each test but
	 * keeps growing over the several run calls that some tests make.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/** Runs a target of jobs.xml as Ant does, with the temp folder as base dir; returns the log. */
	private String run(String target, String... properties) {
		Project project = new Project();
		project.setUserProperty("basedir", folder.getRoot().getPath());
		project.setUserProperty("dlc", DLC);
		project.setUserProperty("abl", ABL);
		// Properties come as name, value pairs; a later pair with the same name overwrites an
		// earlier one, which check relies on.
		for (int i = 0; i < properties.length; i += 2) {
			project.setUserProperty(properties[i], properties[i + 1]);
		}
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		// Only info and more urgent messages reach the log, so the executor's verbose command and
		// exit-code lines are left out.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);

		PrintStream out = System.out;
		// Routes System.out into the project's log so that anything printed during the build lands
		// in the captured log; the finally block restores the real stream even when the build
		// throws.
		System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
		try {
			project.init();
			ProjectHelper.configureProject(project, new File("src/test/resources/jobs.xml"));
			project.executeTarget(target);
		} finally {
			System.setOut(out);
		}
		return log.toString();
	}

	private String results(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
	}

	@Test
	public void singleTestsWriteResultsToTodir() throws Exception {
		String output = run("single");
		// Splitting on "<testcase" yields one more piece than there are occurrences, so 3 pieces
		// mean 2 test cases.
		assertEquals(2, results("Test-ABLUnit-MathTest.xml").split("<testcase").length - 1);
		assertTrue(results("strings.xml").contains("name=\"testTrim\""));
		// A leftover results.xml would mean a run's file was not renamed.
		assertFalse(new File(folder.getRoot(), "results.xml").exists());
		assertFalse(output.contains("Tests run"));
	}

	@Test
	public void batchRunsEveryFileAfterTheSingleTests() throws Exception {
		String output = run("batch");
		assertTrue(results("batch/Test-ABLUnit-ErrorTest.xml").contains("<error"));
		assertTrue(results("batch/Test-ABLUnit-StringTest.xml").contains("<failure"));
		// The order of names in the log shows that the single tests ran before the batch files.
		assertTrue(output.indexOf("MathTest.cls") < output.indexOf("ErrorTest.p"));
	}

	@Test
	public void summaryIsPrintedPerTest() {
		String output = run("summary");
		// A skipped case still counts as run and as a success: 2 run with 1 skipped gives Success:
		// 2.
		assertTrue(output.contains("Tests run: 2 (1 skipped), Success: 2, Errors: 0, Failures: 0, Time elapsed: "));
		assertTrue(output.contains("Tests run: 2, Success: 1, Errors: 0, Failures: 1, Time elapsed: "));
	}

	@Test
	public void haltingStopsAtTheFirstTestOfItsKind() {
		BuildException failure = assertThrows(BuildException.class,
				() -> run("halt", "error", "false", "failure", "true"));
		// With only halt on failure set, StringTest.p stops the build before ErrorTest's results
		// exist; the second run swaps the flags, and ErrorTest.p stops it before MathTest writes
		// anything.
		assertTrue(failure.getMessage(), failure.getMessage().contains("StringTest.p has 1 failure"));
		assertFalse(new File(folder.getRoot(), "Test-ABLUnit-ErrorTest.xml").exists());

		BuildException error = assertThrows(BuildException.class,
				() -> run("halt", "error", "true", "failure", "false"));
		assertTrue(error.getMessage(), error.getMessage().contains("ErrorTest.p has 1 error"));
		assertFalse(new File(folder.getRoot(), "Test-ABLUnit-MathTest.xml").exists());
	}

	@Test
	public void eachDbInfoIsOneConnection() throws Exception {
		// local.db must exist for a path-style name to be accepted; the expected log shows it by
		// absolute path and without -H and -S.
		File local = folder.newFile("local.db");
		String output = run("db");
		assertTrue(output.contains("Database sports: -N TCP -H localhost -S 5555\n"));
		assertTrue(output.contains("Database " + local.getAbsolutePath() + ": -N TCP -U tester\n"));
	}

	@Test
	public void propathEntriesComeFirst() {
		String output = run("propath");
		// The configured entries appear ahead of the "." entry that follows them.
		assertTrue(output.contains("PROPATH: " + ABL + "," + folder.getRoot().getAbsolutePath() + ",."));
	}

	@Test
	public void checksStopTheBuild() throws Exception {
		// Each case breaks one check.* property of an otherwise valid set and gives a fragment of
		// the expected message; the final tty run shows that the valid set passes and writes
		// results.
		String[][] cases = {
			{"check.env", "web", "Invalid environment found: web"},
			{"check.dlc", ABL + "/MathTest.cls", "is not a valid DLC directory"},
			{"check.dlc", ABL, "Executable not found: " + ABL + "/bin/_progres"},
			{"check.tempdir", ABL + "/MathTest.cls", "is not a valid temp directory"},
			{"check.todir", ABL + "/MathTest.cls", "is not a valid output directory"},
			{"check.format", "html", "html is not a valid supported format"},
		};
		for (String[] c : cases) {
			BuildException e = assertThrows(BuildException.class, () -> check(c[0], c[1]));
			assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
		}
		check("check.env", "tty");
		assertTrue(results("Test-ABLUnit-MathTest.xml").contains("testAdd"));
	}

	private void check(String property, String value) {
		String root = folder.getRoot().getPath();
		// The overriding property and value come last, so they replace the default set just before
		// them.
		run("check", "check.dlc", DLC, "check.env", "gui",
				"check.tempdir", root, "check.todir", root, "check.format", "xml", property, value);
	}

	@Test
	public void missingOrBrokenResultsFailTheBuild() throws Exception {
		// bin/_progres becomes a shell script: the first version exits without writing results and
		// the second writes a results.xml that is not XML, so both the missing-file path and the
		// parse path must fail with the test path in the message. _progres is the client name
		// chosen off Windows.
		File bin = folder.newFolder("dlc", "bin");
		File client = new File(bin, "_progres");
		for (String script : new String[] {"exit 0", "echo broken > results.xml"}) {
			Files.write(client.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes("UTF-8"));
			client.setExecutable(true);
			BuildException e = assertThrows(BuildException.class, () -> check("check.dlc", bin.getParent()));
			assertTrue(e.getMessage(), e.getMessage().contains(ABL + "/MathTest.cls"));
		}
	}
}
