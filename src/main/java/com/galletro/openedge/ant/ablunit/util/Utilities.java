package com.galletro.openedge.ant.ablunit.util;

/**
 * Knows the OpenEdge client executables of one operating system.
 */
public final class Utilities {

	private final boolean windows;

	private Utilities(String osName) {
		this.windows = osName.toLowerCase().startsWith("windows");
	}


	/**
	 *Returns the utilities of the given operating system.
	 * 
	 * @param osName OS name, as in "os.name"; null for this machine's
	 * @return utilities
	 */
	public static Utilities getUtilities(String osName) {
		if (osName == null) {
			return new Utilities(System.getProperty("os.name"));
		}
		return new Utilities(osName);
	}


	/**
	 *Returns the client executable for the environment. Only Windows has a GUI client, which is
	 * also the default when no environment is given.
	 * 
	 * @param environment gui, tty or null
	 * @return executable name under ${dlc}/bin
	 */
	public String getExecutable(String environment) {
		if (!windows) {
			return "_progres";
		}
		if ("tty".equalsIgnoreCase(environment)) {
			return "_progres.exe";
		}
		return "prowin32.exe";
	}
}
