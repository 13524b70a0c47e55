/*
 * Tests how Catalogue takes in samples: identical samples and runs of equal data, winnowing at a
 * sample limit, purging by age, and the concise form it publishes. The timestamps helper reads the
 * catalogue through generateConciseVersion(0), which the last test shows returns every sample.
 */
package com.vmware.em4j.cgc.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.RegularSample.Field;

import java.util.List;

import org.junit.Test;

public class CatalogueTest {
	public static RegularSample sample(long timestamp, long committed) {
		RegularSample s = new RegularSample();
		s.setTimestamp(timestamp);
		s.putData(Field.COMMITTED, committed);
		// Actual is twice committed, so two samples with equal timestamp and committed carry equal
		// data.
		s.putData(Field.ACTUAL, 2 * committed);
		return s;
	}

	private static long[] timestamps(Catalogue catalogue) {
		List<long[]> samples = catalogue.generateConciseVersion(0).getSamples();
		long[] timestamps = new long[samples.size()];
		for (int i = 0; i < timestamps.length; i++) {
			timestamps[i] = samples.get(i)[Field.TIMESTAMP.ordinal()];
		}
		return timestamps;
	}

	@Test
	public void identicalSampleIsDropped() {
		Catalogue catalogue = new Catalogue(0, 0);
		catalogue.addSample(sample(10, 5));
		// Same timestamp and same data, so compareTo gives 0 and the second sample is expected to
		// be dropped.
		catalogue.addSample(sample(10, 5));
		assertEquals(1, catalogue.size());
	}

	@Test
	public void windowOfEqualDataIsStretchedThenClosed() {
		Catalogue catalogue = new Catalogue(0, 0);
		catalogue.addSample(sample(10, 5));
		catalogue.addSample(sample(20, 5));
		catalogue.addSample(sample(30, 5));
		catalogue.addSample(sample(40, 5));
		catalogue.addSample(sample(50, 7));
		// Equal data at 10 through 40 is expected to shrink to the first and last of the run; 50
		// differs and is kept.
		assertArrayEquals(new long[] { 10, 40, 50 }, timestamps(catalogue));
	}

	@Test
	public void winnowsAtCapacityKeepingEndpoints() {
		Catalogue catalogue = new Catalogue(100, 0);
		for (int i = 0; i <= 200; i++) {
			// i % 3 makes each sample differ from the one before, so none merge and the 201
			// samples exceed the limit of 100, which forces winnowing.
			catalogue.addSample(sample(i * 10, i % 3));
		}
		long[] timestamps = timestamps(catalogue);
		assertTrue(catalogue.size() <= 100);
		assertEquals(0, timestamps[0]);
		assertEquals(2000, timestamps[timestamps.length - 1]);
	}

	@Test
	public void purgesSamplesOlderThanMaxAge() {
		Catalogue catalogue = new Catalogue(0, 100);
		catalogue.addSample(sample(0, 1));
		catalogue.addSample(sample(50, 2));
		catalogue.addSample(sample(150, 3));
		// With a maximum age of 100, the sample at 0 is 150 old and purged, while 150 - 50 = 100
		// is kept; that 100 is also the age range.
		assertArrayEquals(new long[] { 50, 150 }, timestamps(catalogue));
		assertEquals(100, catalogue.getAgeRange());
	}

	@Test
	public void conciseVersionWithAndWithoutNumEntries() {
		Catalogue catalogue = new Catalogue(0, 0);
		for (int i = 0; i < 100; i++) {
			// Committed alternates between 0 and 1, with a spike of 900 at index 50, timestamp
			// 500.
			catalogue.addSample(sample(i * 10, i == 50 ? 900 : i % 2));
		}
		List<long[]> all = catalogue.generateConciseVersion(0).getSamples();
		assertEquals(100, all.size());
		assertArrayEquals(sample(500, 900).getData(), all.get(50));

		// Asking for 10 entries is expected to give fewer than 100 rows, while keeping both ends
		// and the spike.
		List<long[]> concise = catalogue.generateConciseVersion(10).getSamples();
		assertTrue(concise.size() < 100);
		assertEquals(0, concise.get(0)[Field.TIMESTAMP.ordinal()]);
		assertEquals(990, concise.get(concise.size() - 1)[Field.TIMESTAMP.ordinal()]);
		assertTrue(concise.stream().anyMatch(s -> s[Field.COMMITTED.ordinal()] == 900));
	}
}
