/*
 * Holds the settings shared by a single ABLUnit test and a batch of tests: the install directory,
 * output directory, execution environment, result format, owning Ant project and the summary and
 * halt flags. The setters check their input as soon as they are called and throw BuildException or
 * IllegalArgumentException, so a bad attribute fails when it is applied. The getters fill in
 * defaults for unset values: "gui" for the environment, "xml" for the format, and the project base
 * directory for the output directory. That last default means setProject must have been called
 * before getTodir when no todir was given.
 */
package com.galletro.openedge.ant.ablunit;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Base ABLUnit test
 *  
 */
public abstract class ABLUnitBaseTest {

	/**
	 * Set only through setDlc, which rejects null and any path that is not an existing directory.
	 */
	private File dlcDir;
	private File toDir;
	private String environment;
	private String format;
	private Project project; 
	private boolean printSummary; 
	private boolean haltOnError; 
	private boolean haltOnFailute;
	
	public void setDlc(File dlcDir) {
		// A null path fails with its own message. A path that is missing, or that names a plain
		// file, fails with a message that names it.
		if (dlcDir == null) {
			throw new BuildException("DLC is not set");
		}
		if (dlcDir != null && (!dlcDir.exists() || !dlcDir.isDirectory())) {
			throw new BuildException(dlcDir.toString() + " is not a valid DLC directory");
		}
		this.dlcDir = dlcDir;
	}

	public File getDlc() {
		return dlcDir;
	}

	public void setEnvironment(String environment) {
		// The comparison ignores case, so "TTY" passes, but the value is stored exactly as given.
		if (!environment.equalsIgnoreCase("gui") 
			&& !environment.equalsIgnoreCase("tty")) {	
			throw new IllegalArgumentException("The execution environment " 
				+ environment + " is unknown");
		}	
		this.environment = environment;
	}

	public String getEnvironment() {
		if (environment == null) {
			return "gui";
		}
		return environment;
	}

	public void setTodir(File toDir) {
		// Unlike setDlc, null is accepted here; it leaves toDir unset so getTodir falls back to
		// the project base directory.
		if (toDir != null && (!toDir.exists() || !toDir.isDirectory())) {
			throw new BuildException(toDir.toString() + " is not a valid output directory");
		}
		this.toDir = toDir;
	}

	public File getTodir() {
		if(toDir != null) {
			return toDir;
		} else {
			// Uses the project set through setProject.
			return getProject().getBaseDir();
		}
	}

	public void setFormat(String value) {
		// Only "xml", in any case, is accepted. It is stored lower-cased because
		// ABLUnitTest.getResultsFileName appends it as the file extension.
		if (!value.equalsIgnoreCase("xml")) {
			throw new BuildException(value + " is not a valid supported format");
		}
		this.format = value.toLowerCase();
	}

	public String getFormat() {
		if (format == null) {
			return "xml";
		}
		return format;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}
	
	public void setPrintsummary(boolean printSummary) {
		this.printSummary = printSummary;
	}
	
	public boolean isPrintsummary() {
		return printSummary;
	}

	public void setHaltonerror(boolean haltOnError) {
		this.haltOnError = haltOnError;
	}
	
	public boolean isHaltonerror() {
		return haltOnError;
	}
	
	public void setHaltonfailute(boolean haltOnFailute) {
		this.haltOnFailute = haltOnFailute;
	}
	
	public boolean isHaltonfailute() {
		return haltOnFailute;
	}

}
