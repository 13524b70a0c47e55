/*
 * Checks that SampleData keeps, for each component, the highest minimum version it is given,
 * starting from empty.
 */
package com.vmware.em4j.cgc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleDataTest {
	@Test
	public void keepsTheNewestMinimumVersions() {
		SampleData data = new SampleData(null);
		assertEquals("", data.minVersions.getMinCGC().toString());
		// Compared as versions, 1.10 beats 1.9; the null and the lower 1.2.3 that follow leave it
		// in place.
		for (String version : new String[] { "1.9", "1.10", null, "1.2.3" }) {
			data.updateCGCMinimumVersion(version);
			data.updateUIMinimumVersion(version);
			data.updateAgentMinimumVersion(version);
		}
		assertEquals("1.10", data.minVersions.getMinCGC().toString());
		assertEquals("1.10", data.minVersions.getMinUI().toString());
		assertEquals("1.10", data.minVersions.getMinAgent().toString());
	}
}
