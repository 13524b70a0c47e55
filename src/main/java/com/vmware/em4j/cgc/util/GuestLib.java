package com.vmware.em4j.cgc.util;

import com.vmware.em4j.cgc.GuestCollector;

import java.util.logging.Logger;

/**
 * Reads guest statistics from the hypervisor through VMware Tools
 */
public class GuestLib {
	private final Logger logger = Logger.getLogger(getClass().getName());
	private final String toolbox = System.getProperty("em4j.cgc.toolbox", "/usr/bin/vmware-toolbox-cmd");

	/**
	 * @return the memory taken from the guest by the balloon, in MB, as
	 * printed by "vmware-toolbox-cmd stat balloon", e.g. "512 MB"; 0 when it
	 * can't be read
	 */
	public long getMemBallooned() {
		try {
			UtilityProcess process = UtilityProcess.seteidExec(new String[] { toolbox, "stat", "balloon" });
			if (process.exitValue() == 0) {
				return Long.parseLong(process.getStdOut().trim().split("\\s+")[0]);
			}
			logger.fine("Balloon size unavailable: " + process.getStdErr());
		} catch (Exception e) {
			logger.fine("Balloon size unavailable: " + e.getMessage());
		}
		GuestCollector.publishMessage("W", 3, "Unable to get the balloon size from " + toolbox);
		return 0;
	}
}
