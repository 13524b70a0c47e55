package com.vmware.em4j.version;

/**
 * Versions of the EM4J components. A new ComponentVersion holds the lowest
 * versions, to be raised by the versions which are found.
 */
public class ComponentVersion {
	/** Version of this collector */
	public static final Version VERSION = new Version("1.0.0");
	/** Oldest collector version whose data this collector reads */
	public static final Version CGC = new Version("1.0.0");

	private Version minCGC = new Version(null);
	private Version minUI = new Version(null);
	private Version minAgent = new Version(null);

	public Version getMinCGC() {
		return minCGC;
	}

	public void setMinCGC(Version minCGC) {
		this.minCGC = minCGC;
	}

	public Version getMinUI() {
		return minUI;
	}

	public void setMinUI(Version minUI) {
		this.minUI = minUI;
	}

	public Version getMinAgent() {
		return minAgent;
	}

	public void setMinAgent(Version minAgent) {
		this.minAgent = minAgent;
	}
}
