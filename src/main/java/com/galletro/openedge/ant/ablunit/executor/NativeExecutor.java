/*
 * Runs a single ABLUnit test by starting an OpenEdge client as a child process and turning its
 * JUnit-style XML into counts on the test. execute sets the order: writeFiles writes the startup
 * procedure, an optional parameter file and a JSON config and builds the command line, run starts
 * the client and copies its output into the Ant log until it ends, and then the results file is
 * renamed and readResults parses it. The test object supplies the settings and also receives the
 * counts and time, which printSummary and the halting checks then read.
 */
package com.galletro.openedge.ant.ablunit.executor;

import com.galletro.openedge.ant.ablunit.ABLUnitTaskException;
import com.galletro.openedge.ant.ablunit.ABLUnitTest;
import com.galletro.openedge.ant.ablunit.DBInfo;
import com.galletro.openedge.ant.ablunit.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs one ABLUnit test in the OpenEdge client of the test's DLC and reads its results.
 */
public final class NativeExecutor {

	/**
	 * The class keeps no fields, so this one shared instance serves every test.
	 */
	private static final NativeExecutor INSTANCE = new NativeExecutor();

	private NativeExecutor() {
	}


	public static NativeExecutor getInstance() {
		return INSTANCE;
	}


	/**
	 *Writes the session files, runs the client, moves and reads the results file, prints the
	 * summary and applies the halting rules.
	 * 
	 * @param test test to run
	 * @throws ABLUnitTaskException when the test could not be run, or it halts the build
	 */
	public void execute(ABLUnitTest test) throws ABLUnitTaskException {
		File results = new File(test.getTodir(), "results.xml");
		File target = new File(test.getTodir(), test.getResultsFileName());
		try {
			run(test, writeFiles(test));
			// The client's exit code is not checked; a missing results file is what marks a run
			// that produced nothing.
			if (!results.isFile()) {
				throw new ABLUnitTaskException("No results file for " + test.getName() + ": " + results);
			}
			// Renaming results.xml to the test's own file name keeps a later test in the same
			// todir from overwriting it, and REPLACE_EXISTING lets a rerun replace an older file.
			Files.move(results.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			readResults(test, target);
		} catch (ABLUnitTaskException e) {
			throw e;
		} catch (Exception e) {
			throw new ABLUnitTaskException("Could not run " + test.getName() + ": " + e.getMessage(), e);
		}

		// The summary is printed before the halting checks, so it shows even when the build stops;
		// errors are checked before failures, so a test with both halts with the error message.
		test.printSummary();
		if (test.isHaltonerror() && test.getErrorCount() > 0) {
			throw new ABLUnitTaskException(test.getName() + " has " + test.getErrorCount() + " error(s)");
		}
		if (test.isHaltonfailute() && test.getFailureCount() > 0) {
			throw new ABLUnitTaskException(test.getName() + " has " + test.getFailureCount() + " failure(s)");
		}
	}


	private List<String> writeFiles(ABLUnitTest test) throws IOException {
		// Builds DLC/bin/<client> -b -p <ini> [-pf <pf>] -param CFG=<config>, writing each named
		// file first; the client is chosen from this machine's OS and the test's environment.
		List<String> command = new ArrayList<>();
		command.add(test.getDlc() + File.separator + "bin" + File.separator
				+ Utilities.getUtilities(null).getExecutable(test.getEnvironment()));
		command.add("-b");

		StringBuilder ini = new StringBuilder();
		// Puts the entries ahead of the session's existing PROPATH: entries a and b give PROPATH =
		// "a,b," + PROPATH., where the trailing comma joins them to the old value.
		if (test.getPropath() != null && test.getPropath().hasEntries()) {
			ini.append("PROPATH = \"" + String.join(",", test.getPropath().getPathEntries())
					+ ",\" + PROPATH.\n");
		}
		ini.append("RUN ABLUnitCore.p.\n");
		write(test.getIniFile(), ini.toString());
		command.add("-p");
		command.add(test.getIniFile());

		// One DBInfo line per connection; a non-null but empty list still writes an empty file and
		// passes -pf.
		if (test.getDbInfos() != null) {
			StringBuilder pf = new StringBuilder();
			for (DBInfo dbInfo : test.getDbInfos()) {
				pf.append(dbInfo.getDbString()).append('\n');
			}
			write(test.getPfFile(), pf.toString());
			command.add("-pf");
			command.add(test.getPfFile());
		}

		// The config sends output to todir in the test's format, makes the client quit when done
		// and lists only this test's name.
		write(test.getConfigFile(), "{\"options\":{\"output\":{\"location\":\""
				+ json(test.getTodir().getAbsolutePath()) + "\",\"format\":\"" + json(test.getFormat())
				+ "\"},\"quitOnEnd\":true},\"tests\":[{\"test\":\"" + json(test.getName()) + "\"}]}");
		command.add("-param");
		command.add("CFG=" + test.getConfigFile());
		return command;
	}


	private void run(ABLUnitTest test, List<String> command) throws IOException, InterruptedException {
		Project project = test.getProject();
		ProcessBuilder builder = new ProcessBuilder(command);
		// The working directory is the project's base dir, and DLC in the child's environment is
		// set to the test's DLC.
		builder.directory(project.getBaseDir());
		builder.environment().put("DLC", test.getDlc().getAbsolutePath());
		// Merging stderr into stdout leaves one stream to drain; reading it to end of file before
		// waitFor keeps the child from blocking on a full pipe.
		builder.redirectErrorStream(true);
		project.log("Running " + String.join(" ", command), Project.MSG_VERBOSE);

		Process process = builder.start();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Each client line goes to the Ant log at the info level.
				project.log(line);
			}
		}
		project.log("Client exit code: " + process.waitFor(), Project.MSG_VERBOSE);
	}


	/**
	 * Counts each testcase once: error wins over failure, failure over skipped, and a case with
	 * none of these passes.
	 */
	private void readResults(ABLUnitTest test, File file) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		NodeList testCases = document.getElementsByTagName("testcase");
		int errors = 0;
		int failures = 0;
		int ignored = 0;
		for (int i = 0; i < testCases.getLength(); i++) {
			Element testCase = (Element) testCases.item(i);
			if (testCase.getElementsByTagName("error").getLength() > 0) {
				errors++;
			} else if (testCase.getElementsByTagName("failure").getLength() > 0) {
				failures++;
			} else if (testCase.getElementsByTagName("skipped").getLength() > 0) {
				ignored++;
			}
		}

		// Sums the time attribute of every testsuite, skipping those without one; times 0.25 and
		// 1.5 give 1.75 s, stored as 1750 ms.
		double seconds = 0;
		NodeList suites = document.getElementsByTagName("testsuite");
		for (int i = 0; i < suites.getLength(); i++) {
			String time = ((Element) suites.item(i)).getAttribute("time");
			if (!time.isEmpty()) {
				seconds += Double.parseDouble(time);
			}
		}

		test.setTestCount(testCases.getLength());
		test.setErrorCount(errors);
		test.setFailureCount(failures);
		test.setTestIgnored(ignored);
		test.setTimeTaken(Math.round(seconds * 1000));
	}


	private static void write(String file, String text) throws IOException {
		Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}


	/**
	 * Backslashes are escaped before quotes, because escaping quotes first would double the
	 * backslash just added; C:\dir becomes C:\\dir.
	 */
	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
