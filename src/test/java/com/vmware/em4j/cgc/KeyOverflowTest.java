package com.vmware.em4j.cgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.impl.GuestInfoPublisher;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 3000-character key limit makes the 300 samples below overflow, so the catalogue must be
 * shortened.
 */
public class KeyOverflowTest {
	static {
		// read once, when GuestInfoPublisher loads; this class runs in a JVM of its own
		System.setProperty("com.springsource.em4j.option.maxKeySize", "3000");
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void overflowStoresAShorterCatalogueThatFits() throws Exception {
		// the first shorter catalogue asked for is still too long for the key
		long[][] samples = new long[300][];
		for (int i = 0; i < samples.length; i++) {
			// Sine-shaped values keep neighbours unequal, so the catalogue cannot merge them as
			// equal data.
			long committed = Math.round(400 + 50 * Math.sin(i / 7.0));
			// Samples 150 to 154 carry a spike of 300 in actual memory.
			long actual = Math.round(900 + 100 * Math.sin(i / 11.0)) + (i >= 150 && i < 155 ? 300 : 0);
			samples[i] = new long[] { 1796900000L + 10 * i, committed, 2048, actual - committed,
					i >= 200 ? 64 : 0, i % 37 == 0 ? 12 : 0, actual, 0 };
		}
		long[] last = samples[samples.length - 1];
		// the replayed sample repeats the catalogue's last one, so the round adds none
		GuestCollector collector = GuestCollector.create(new String[] {
				"-replay", GuestCollectorTest.record(folder.getRoot(), new long[][] { last }) });
		for (long[] data : samples) {
			RegularSample sample = new RegularSample();
			sample.setData(data);
			collector.catalogue.addSample(sample);
		}
		// The round must shorten the catalogue until its stored text is under 3000 characters.
		collector.round();
		assertTrue(new GuestInfoPublisher("historical").pull().length() < 3000);
		List<long[]> stored = GuestCollectorTest.fetch(ConciseCatalogue.class, "historical").getSamples();
		// smoothing keeps the last sample's timestamp, its data merged with those dropped
		assertEquals(last[0], stored.get(stored.size() - 1)[0]);
	}
}
