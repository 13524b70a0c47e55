/*
 * Holds the three version strings an EM4J agent reports, filled from the MBean attributes
 * AgentVersion, MinimumUIVersion and MinimumCGCVersion; each stays null until set.
 */
package com.vmware.em4j.cgc.domain;

/**
 * Versions reported by the EM4J agent of a Java process, through its MBean
 * com.vmware.em4j:type=Em4jInfo
 */
public class Em4jInfo {
	private String agentVersion;
	private String minimumUIVersion;
	private String minimumCGCVersion;

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getMinimumUIVersion() {
		return minimumUIVersion;
	}

	public void setMinimumUIVersion(String minimumUIVersion) {
		this.minimumUIVersion = minimumUIVersion;
	}

	public String getMinimumCGCVersion() {
		return minimumCGCVersion;
	}

	public void setMinimumCGCVersion(String minimumCGCVersion) {
		this.minimumCGCVersion = minimumCGCVersion;
	}
}
