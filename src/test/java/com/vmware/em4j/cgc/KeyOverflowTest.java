package com.vmware.em4j.cgc;

import static org.junit.Assert.assertTrue;

import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.impl.CatalogueTest;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyOverflowTest {
	static {
		// read once, when GuestInfoPublisher loads; this class runs in a JVM of its own
		System.setProperty("com.springsource.em4j.option.maxKeySize", "3000");
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void overflowStoresAShorterCatalogue() throws Exception {
		GuestCollector collector = GuestCollector.create(new String[] {
				"-replay", GuestCollectorTest.record(folder.getRoot(), GuestCollectorTest.RECORDED) });
		for (int i = 0; i < 200; i++) {
			collector.catalogue.addSample(CatalogueTest.sample(i * 10, i % 7));
		}
		collector.round();
		List<long[]> stored = GuestCollectorTest.fetch(ConciseCatalogue.class, "historical").getSamples();
		assertTrue(stored.size() > 1 && stored.size() < collector.catalogue.size());
	}
}
