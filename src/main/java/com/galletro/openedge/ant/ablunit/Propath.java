package com.galletro.openedge.ant.ablunit;

import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * Propath to access Application and CPD files 
 * i.e. Procedure Library, Source File Library, 
 * and Standard Include Files.
 *
 */
public final class Propath {

	private Project project;
	private Path path;

	
	/**
	 *Creates an empty propath for the given project.
	 *
	 * @param project project
	 */
	public Propath(Project project) {

		this.project = project;
		// Every element added through addPathelement is merged into this one Path bound to the
		// project.
		path = new Path(this.project);
	}


	/**
	 * Returns the project
	 * 
	 * @return project
	 */
	public Project getProject() {
		return project;
	}


	/**
	 *Add propath element
	 * 
	 * @param e Path
	 */
	public void addPathelement(Path e) {
		path.add(e);
	}


	/**
	 *Returns the propath entries i.e. files and directories for the project.
	 * 
	 * @return propath entries
	 */
	public List<String> getPathEntries() {
		// The path is resolved again on each call. Arrays.asList returns a fixed-size list.
		return Arrays.asList(path.list());
	}

	
	public boolean hasEntries() {
		// The full entry list is resolved just to test whether it is empty.
		return getPathEntries().size() > 0; 
	}


	@Override
	public String toString() {		
		StringBuilder sb = new StringBuilder();
		List<String> entries = getPathEntries();
		if (!entries.isEmpty()) {
			sb.append(entries.get(0));
			for (int i = 1; i < entries.size(); i++) {
				// Entries are joined with the platform path separator, for example "src:lib" on
				// Unix or "src;lib" on Windows.
				sb.append(System.getProperty("path.separator") + entries.get(i));
			}
		}
		return sb.toString();
	}
}
