/*
 * Describes one ABLUnit test case file together with the result counts reported for it. setName
 * checks the file and stores its absolute path. The output, results, propath, database and config
 * file names are all derived from that path's base name without its extension. The counters and
 * elapsed time are filled in through setters and read back by getSuccessCount and printSummary.
 */
package com.galletro.openedge.ant.ablunit;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * <b>ABLUnitTest</b> 
 * 
 */
public class ABLUnitTest extends ABLUnitBaseTest {

	private String name;
	private String outfile;
	
	private int tests;
	private int ignored;
	private int errors;
	private int failures;
	private long timeTaken;
	private List<DBInfo> dbInfo;
	private Propath propath;
	private File tempDir;
	

	public void setName(String name) {

		if (name == null) {
			throw new NullPointerException("File name cannot be null");
		}
		// The extension is the text after the last dot and is compared ignoring case. A name with
		// no dot keeps the whole name as its "extension" and is rejected. For example,
		// "tests/TestClass.cls" gives "cls" and passes.
		String extension = name.substring(name.lastIndexOf(".") + 1);
		if (!extension.equalsIgnoreCase("p")
			&& !extension.equalsIgnoreCase("cls")) {
				throw new IllegalArgumentException("This is not a valid test case: " + name);
		}
		
		File availableFile = new File(name);
		if (!availableFile.exists()) {
			throw new IllegalArgumentException("File does not exists: " + name);
		}
		// A relative name resolves against the JVM working directory before it is stored as an
		// absolute path.
		this.name = availableFile.getAbsolutePath();
	}

	
	public String getName() {
		return name;
	}

	
	public void setOutfile(String outfile) {
		this.outfile = outfile;
	}

	
	public String getOutfile() {
		if (outfile != null) {
			return outfile;
		}

		// For .../TestClass.cls this gives "Test-ABLUnit-TestClass", and getResultsFileName then
		// returns "Test-ABLUnit-TestClass.xml". setName must have been called first.
		String filename = new File(getName()).getName();
		return "Test-ABLUnit-" 
			+ filename.substring(0, filename.lastIndexOf("."));
	}

	
	public void setTestCount(int tests) {
		this.tests = tests;
	}

	
	public int getTestCount() {
		return tests;
	}

	
	public void setTestIgnored(int ignored) {
		this.ignored = ignored;
	}

	
	public int getTestIgnored() {
		return ignored;
	}

	
	public int getSuccessCount() {
		// Ignored tests are not subtracted. For example, 10 tests with 2 errors and 1 failure
		// gives 7.
		return tests - errors - failures;
	}

	
	public void setErrorCount(int errorcnt) {
		this.errors = errorcnt;
	}


	public int getErrorCount() {
		return errors;
	}

	
	public void setFailureCount(int failureCnt) {
		this.failures = failureCnt;
	}

	
	public int getFailureCount() {
		return failures;
	}

	
	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}


	public void setDBInfos(List<DBInfo> dbInfo) {
		if (dbInfo == null || dbInfo.isEmpty()) {
			throw new BuildException("DB details cannot be null or empty.");
		}
		// The list is kept as passed, so every test given ABLUnitTask's list shares that same
		// instance.
		this.dbInfo = dbInfo;
	}

	public List<DBInfo> getDbInfos() {
		return dbInfo;
	}
	
	public void setPropath(Propath propath) {
		this.propath = propath;
	}


	public Propath getPropath() {
		return propath;
	}


	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}


	public File getTempDir() {
		if (tempDir == null) {
			// Falls back to the project base directory, which needs setProject to have been
			// called.
			return getProject().getBaseDir();
		}
		return tempDir;
	}


	public void printSummary() {
		if (isPrintsummary()) {
			// timeTaken is divided by 1000.0 and labelled as seconds, so 1500 prints as "1.5 sec".
			// A full line reads like "Tests run: 5 (1 skipped), Success: 4, Errors: 1, Failures:
			// 0, Time elapsed: 1.5 sec".
			System.out.println(
				"Tests run: "
					+ tests 
					+ getIgnoredString() 
					+ ", Success: " 
					+ getSuccessCount() + ", " 
					+ "Errors: " + errors 
					+ ", Failures: " 
					+ failures 
					+ ", Time elapsed: " 
					+ timeTaken / 1000.0 + " sec");
		}
	}

	private String getIgnoredString() {
		// The skipped part is left out entirely when no tests were ignored.
		if (ignored > 0) {
			return " (" + ignored + " skipped)";
		}
		return "";
	}
	
	
	public String getResultsFileName() {
		return getOutfile() + "." + getFormat();
	}

	
	public String getIniFile() {
		// With temp directory /tmp and a test named TestClass.cls, this returns
		// /tmp/Propath-ABLUnit-TestClass.p. getPfFile and getConfigFile follow the same pattern
		// with a different prefix and extension.
		String filename = new File(getName()).getName();
		StringBuilder builder = new StringBuilder();
		builder.append(getTempDir().getAbsolutePath());
		builder.append(File.separator);
		builder.append("Propath-ABLUnit-");
		builder.append(filename.substring(0, filename.lastIndexOf(".")));
		builder.append(".p");
		return builder.toString();
	}

	public String getPfFile() {
		// Gives, for example, /tmp/DB-ABLUnit-TestClass.pf.
		String filename = new File(getName()).getName();
		StringBuilder builder = new StringBuilder();
		builder.append(getTempDir().getAbsolutePath());
		builder.append(File.separator);
		builder.append("DB-ABLUnit-");
		builder.append(filename.substring(0, filename.lastIndexOf(".")));
		builder.append(".pf");
		return builder.toString();
	}

	public String getConfigFile() {
		// Gives, for example, /tmp/Config-ABLUnit-TestClass.json.
		String filename = new File(getName()).getName();
		StringBuilder builder = new StringBuilder();
		builder.append(getTempDir().getAbsolutePath());
		builder.append(File.separator);
		builder.append("Config-ABLUnit-");
		builder.append(filename.substring(0, filename.lastIndexOf(".")));
		builder.append(".json");
		return builder.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getName() + "[");
		builder.append("DLC:" + this.getDlc());
		builder.append(", Env:" + this.getEnvironment());
		builder.append(", Print Summary:" + this.isPrintsummary());
		builder.append(", Halt On Error:" + this.isHaltonerror());
		builder.append(", Halt On Failure:" + this.isHaltonfailute());
		// Prints the derived results file name, so the output shows the default name when no
		// outfile was set.
		builder.append(", Output File:" + this.getResultsFileName());
		builder.append("]");
		return builder.toString();
	}

}
