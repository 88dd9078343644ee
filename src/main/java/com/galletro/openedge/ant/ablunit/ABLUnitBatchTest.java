package com.galletro.openedge.ant.ablunit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;
import org.apache.tools.ant.types.resources.Resources;

/**
 * Supports for batch test. i.e. {@link #getTests()} collates provided
 * test case name and builds a series of {@link ABLUnitTest} object.  
 */
public class ABLUnitBatchTest extends ABLUnitBaseTest {

	private Resources resources = new Resources();

	/**
	 * Adds nested file set. 
	 * 
	 * @param resourceColl file set of test cases
	 */
	public void addFileSet(FileSet resourceColl) {
		resources.add(resourceColl);
		// File sets that have no project get this test's project. That project is still null if
		// setProject has not been called yet.
		if (resourceColl.getProject() == null) {
			resourceColl.setProject(getProject());
		}
	}
	
	/**
	 * Builds and returns {@link ABLUnitTest} for each test case (input file). 
	 * 
	 * @return tests for each test case.
	 */
	public List<ABLUnitTest> getTests() {
		// Each file becomes a new ABLUnitTest that copies this batch's settings. setName checks
		// the extension and that the file exists again, while format and outfile keep their
		// defaults.
		List<ABLUnitTest> tests = new ArrayList<>();
		for (String filename : getFilenames()) {
			ABLUnitTest test = new ABLUnitTest();
			test.setName(filename);
			test.setProject(getProject());
			test.setDlc(this.getDlc());
			test.setTodir(this.getTodir());
			test.setEnvironment(this.getEnvironment());
			test.setPrintsummary(this.isPrintsummary());
			test.setHaltonerror(this.isHaltonerror());
			test.setHaltonfailute(this.isHaltonfailute());
			tests.add(test);
		}
		return tests;
	}

	private List<String> getFilenames() {
		List<String> filenameList = new ArrayList<>();

		for (Iterator<?> i = resources.iterator(); i.hasNext();) {
			// Every resource is cast to FileResource. Missing files are skipped. The extension
			// match here is case-sensitive, so "X.P" is dropped even though setName would accept
			// it.
			FileResource resource = (FileResource) i.next();
			if (resource.isExists()) {
				String name = resource.getName();
				if (name.endsWith(".cls")
					|| name.endsWith(".p")) {
					filenameList.add(resource.getFile().getAbsolutePath());
				}
			}
		}
		return filenameList;
	}
}
