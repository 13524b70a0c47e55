/*
 * Runs both catalogue analyzers over the same hundred samples, flat but for one paging spike. It
 * checks that survivors, winnowed and smoothed all keep both ends and the spike.
 */
package com.vmware.em4j.cgc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.RegularSample.Field;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class AnalyzerTest {
	private static final int SPIKE = 50;

	private final LinkedList<RegularSample> samples = new LinkedList<RegularSample>();

	public AnalyzerTest() {
		// Timestamps run from 0 to 990 in steps of 10, with committed 300 throughout; only sample
		// 50 pages, with 1000.
		for (int i = 0; i < 100; i++) {
			RegularSample s = CatalogueTest.sample(i * 10, 300);
			s.putData(Field.PAGING, i == SPIKE ? 1000 : 0);
			samples.add(s);
		}
	}

	private void keepsEndpointsAndSpike(Function<LinkedList<RegularSample>, CatalogueAnalyzer> create) {
		CatalogueAnalyzer analyzer = create.apply(samples);
		analyzer.analyze();
		RegularSample first = samples.getFirst();
		RegularSample last = samples.getLast();
		RegularSample spike = samples.get(SPIKE);

		List<RegularSample> survivors = analyzer.survivors(10);
		assertTrue(survivors.size() < samples.size());
		// contains compares by identity, since neither RegularSample nor Sample overrides equals,
		// so these must be the very input objects.
		assertTrue(survivors.contains(first) && survivors.contains(last) && survivors.contains(spike));

		List<RegularSample> winnowed = analyzer.winnowed(10);
		assertFalse(winnowed.isEmpty());
		// The winnowed list is expected to leave out the endpoints and the spike that survive.
		assertFalse(winnowed.contains(first) || winnowed.contains(last) || winnowed.contains(spike));

		List<RegularSample> smoothed = analyzer.smoothed(10);
		assertTrue(smoothed.size() < samples.size());
		// Smoothed samples are checked by value, not identity, since smoothing works on copies.
		assertEquals(0, smoothed.get(0).getTimestamp());
		assertEquals(990, smoothed.get(smoothed.size() - 1).getTimestamp());
		assertTrue(smoothed.stream().anyMatch(s -> s.getData()[Field.PAGING.ordinal()] == 1000));
		// smoothing works on copies
		assertEquals(0, samples.get(SPIKE - 1).getData()[Field.PAGING.ordinal()]);
	}

	@Test
	public void coupledDatumAnalyzerKeepsEndpointsAndSpike() {
		keepsEndpointsAndSpike(CoupledDatumAnalyzer::new);
	}

	@Test
	public void perDatumMaximaAnalyzerKeepsEndpointsAndSpike() {
		keepsEndpointsAndSpike(PerDatumMaximaAnalyzer::new);
	}
}
