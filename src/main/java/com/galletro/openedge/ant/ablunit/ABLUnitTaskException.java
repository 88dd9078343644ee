/*
 * Checked exception for failures while running a test. ABLUnitTask.execute wraps it in a
 * BuildException.
 */
package com.galletro.openedge.ant.ablunit;

public class ABLUnitTaskException  extends Exception {
	
	private static final long serialVersionUID = 8935529019373945808L;

	public ABLUnitTaskException(String message) {
		super(message);
	}

	public ABLUnitTaskException(Throwable cause) {
		super(cause);
	}


	public ABLUnitTaskException(String message, Throwable cause) {
		super(message, cause);
	}

}
