package com.vmware.em4j.cgc.domain;

import com.vmware.em4j.version.ComponentVersion;

/**
 * Header published with the data, so that its readers can tell whether they
 * understand it. A new header carries the running minimum compatible versions.
 */
public class VersionHeader {
	private MinimumCompatibleVersions minimumCompatibleVersions = new MinimumCompatibleVersions();

	public MinimumCompatibleVersions getMinimumCompatibleVersions() {
		return minimumCompatibleVersions;
	}

	public void setMinimumCompatibleVersions(MinimumCompatibleVersions versions) {
		this.minimumCompatibleVersions = versions;
	}

	public static class MinimumCompatibleVersions {
		private String cgc = ComponentVersion.CGC.toString();

		/**
		 * @return the oldest collector version whose data the writer reads
		 */
		public String getCgc() {
			return cgc;
		}

		public void setCgc(String cgc) {
			this.cgc = cgc;
		}
	}
}
