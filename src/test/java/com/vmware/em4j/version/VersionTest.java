/*
 * Tests that Version compares dot-separated components as numbers and ranks null and empty lowest.
 */
package com.vmware.em4j.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
	@Test
	public void comparesNumberByNumber() {
		assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
		// Components compare as numbers, not text, so 9 < 10 puts 1.9.1 before 1.10.
		assertTrue(new Version("1.9.1").compareTo("1.10") < 0);
		assertTrue(new Version("2").compareTo("1.99.99") > 0);
		assertTrue(new Version("1.2.1").compareTo("1.2") > 0);
		assertEquals(0, new Version("1.2.0").compareTo("1.2.0"));
	}

	@Test
	public void nullAndEmptyAreLowest() {
		// null and the empty string compare equal.
		assertEquals(0, new Version(null).compareTo(""));
		assertTrue(new Version("").compareTo("0") < 0);
		assertTrue(new Version("0").compareTo((String) null) > 0);
	}
}
