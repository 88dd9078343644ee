/*
 * Ant task that runs ABLUnit test cases through the OpenEdge executable under the DLC bin
 * directory. Ant fills it through the setters and the add methods. addTest and addBatchTest copy
 * the task's current settings into each child through initTest, so a child only sees values that
 * were set on the task before it was added. execute first expands every batch test into one
 * ABLUnitTest per matching file. It then hands each test, in order, to the native executor
 * together with the shared database list, the propath and the temp directory.
 */
package com.galletro.openedge.ant.ablunit;

import com.galletro.openedge.ant.ablunit.executor.NativeExecutor;
import com.galletro.openedge.ant.ablunit.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * <b>ABLUnit</b> support for Ant. 
 * <p>
 * 	<blockquote><pre>
 *	&lt;target name=&quot;script&quot;&gt;
 *	    &lt;ablunit dlc=&quot;${DLC}&quot;
 *	             environment=&quot;gui&quot;
 *	             printsummary=&quot;true&quot;&gt;
 *	         &lt;propath&gt;
 *         			&lt;pathelement path=&quot;src&quot; /&gt;
 *	         		&lt;pathelement path=&quot;${DLC}/tty/tty.pl&quot;/&gt; 
 *	         	&lt;/propath&gt;
 *           	&lt;test name=&quot;tests/TestClass.cls&quot; /&gt;
 *           	&lt;batchtest todir=&quot;${TESTREPORT}/ANT/ABLUnit&quot;&gt;
 *           		  &lt;fileset dir=&quot;${TESTSOURCE}&quot;&gt;
 *           			&lt;include name=&quot;DTD.p&quot; /&gt;
 *					 &lt;/fileset&gt;
 *           &lt;/batchtest&gt;
 *       &lt;/ablunit&gt;
 *	&lt;/target&gt;
 *	</pre></blockquote>
 */
public class ABLUnitTask extends Task {

	private File dlcDir;
	private String environment;
	private boolean printSummary; 
	private boolean haltOnError; 
	private boolean haltOnFailute;
	/**
	 * Shared by every test that runs; filled only with non-null entries by addDbinfo.
	 */
	private List<DBInfo> dbInfoList;
	private Propath propath;
	private File tempDir;
	
	/**
	 * Single tests declared directly; these run before any tests produced by batch tests.
	 */
	private List<ABLUnitTest> tests = new ArrayList<>();
	private List<ABLUnitBatchTest> batchTests = new ArrayList<>();
	private NativeExecutor executor;

	public ABLUnitTask() {
		executor = NativeExecutor.getInstance();		
		dbInfoList = new ArrayList<>();
	}


	@Override
	public void execute() throws BuildException {
		// Builds DLC/bin/ followed by the executable name that Utilities picks for the
		// environment. It uses the raw field, which is still null if no environment attribute was
		// given.
		String executable = dlcDir + File.separator + "bin" + File.separator  
				+ Utilities.getUtilities(null).getExecutable(environment);
		checkExecutable(executable);

		List<ABLUnitTest> allTests = new ArrayList<>();

		for (ABLUnitTest test : tests) {
			allTests.add(test);
		}
		
		for (ABLUnitBatchTest batchTest : batchTests) {
			List<ABLUnitTest> testCases = batchTest.getTests();
			for (ABLUnitTest test : testCases) {
				allTests.add(test);
			}
		}
		
		// Tests run one at a time in list order. The first ABLUnitTaskException is wrapped in a
		// BuildException and stops the loop, so later tests are not run.
		for (ABLUnitTest test : allTests) {
			try {
				execute(test);
			} catch (ABLUnitTaskException e) {
				throw new BuildException(e);
			}
		}

	}

	private void checkExecutable(String executable) {		
		if (!new File(executable).exists()) {
			throw new BuildException("Executable not found: " + executable);
		}
	}
	
	private void execute(ABLUnitTest test) throws ABLUnitTaskException {
		
		// The empty check matters because ABLUnitTest.setDBInfos throws on an empty list. Every
		// test receives the same list object.
		if (dbInfoList != null && !dbInfoList.isEmpty()) {
			test.setDBInfos(dbInfoList);
		}
		
		if (propath != null) {
			test.setPropath(propath);
		}
		
		// Set on every run, so each test writes its generated files to the task's temp directory
		// or to the project base directory.
		test.setTempDir(getTempDir());
		executor.execute(test);
	}

	/**
	 * A null value is allowed and means the "gui" default. The match is exact because
	 * setEnvironment lower-cases the value before calling this.
	 */
	private void checkEnvorment(String environment) {
		if (environment == null) {
			return;
		}
		
		if (!environment.equals("gui")
				&& !environment.equals("tty")) {
			throw new IllegalArgumentException("Invalid environment found: "  
					+ environment);
		}
	}

	public void setEnvironment(String environment) {
		if (environment != null) {
			environment = environment.toLowerCase();
		}

		checkEnvorment(environment);
		this.environment = environment;
	}


	public String getEnvironment() {
		if (environment == null) {
			return "gui";
		}
		return environment;
	}


	public void setPrintSummary(boolean printSummary) {
		this.printSummary = printSummary;
	}


	public boolean isPrintSummary() {
		return printSummary;
	}


	/**
	 * Applies the same checks as ABLUnitBaseTest.setDlc.
	 */
	public void setDlc(File dlcDir) {
		if (dlcDir == null) {
			throw new BuildException("DLC is not set");
		}
		if (dlcDir != null && (!dlcDir.exists() || !dlcDir.isDirectory())) {
			throw new BuildException(dlcDir.toString() 
					+ " is not a valid DLC directory");
		}
		this.dlcDir = dlcDir;					
	}
	

	public void setHaltonerror(boolean haltOnError) {
		this.haltOnError = haltOnError;
	}

	
	public boolean isHaltonerror() {
		return haltOnError;
	}

	
	public void setHaltonfailure(boolean haltOnFailute) {
		this.haltOnFailute = haltOnFailute;
	}

	
	public boolean isHaltonfailure() {
		return haltOnFailute;
	}
	
	
	public void addDbinfo(DBInfo dbInfo) {
		if (dbInfo != null) {
			dbInfoList.add(dbInfo);
		}
	}

	
	public void addTest(ABLUnitTest test) {
		initTest(test);
		tests.add(test);
	}


	/**
	 * If dlc has not been set yet, dlcDir is null and the child's setDlc throws "DLC is not set".
	 * The environment is passed through getEnvironment, so children get "gui" rather than null.
	 */
	private void initTest(ABLUnitBaseTest test) {
		test.setProject(getProject());
		test.setDlc(dlcDir);
		test.setEnvironment(getEnvironment());
		test.setPrintsummary(isPrintSummary());
		test.setHaltonerror(isHaltonerror());
		test.setHaltonfailute(isHaltonfailure());
	}
	

	public void addBatchTest(ABLUnitBatchTest batchTest) {
		initTest(batchTest);
		batchTests.add(batchTest);
	}

	
	/**
	 *Initializes the propath for session
	 * 
	 * @param propath propath
	 */
	public void addPropath(Propath propath) {
		// Each call replaces the previous propath, so only the last nested propath element is
		// kept.
		this.propath = propath;
	}
	

	public void setTempdir(File tempDir) {
		// The directory must already exist; nothing here creates it.
		if (tempDir.exists() && tempDir.isDirectory()) {
			this.tempDir = tempDir;
		} else {
			throw new BuildException(tempDir.toString() 
					+ " is not a valid temp directory");
		}					
	}

		
	public File getTempDir() {
		if (tempDir == null) {
			return getProject().getBaseDir();
		}
		return tempDir;
	}

}
