/*
 * Tests ProcMap's parsing of smaps text into one entry per mapping header. It also tests the cases
 * in which CompositeMap refuses a join: differing permissions unless they are ignored, a gap
 * between addresses, or a file-backed map.
 */
package com.vmware.em4j.cgc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class ProcMapTest {
	private static final String SMAPS =
			"7f0000000000-7f0000100000 rw-p 00000000 00:00 0 \n"
			+ "Size:               1024 kB\n"
			+ "Rss:                 100 kB\n"
			+ "Swap:                 20 kB\n"
			+ "VmFlags: rd wr mr mw me ac \n"
			+ "7f0000100000-7f0000400000 ---p 00000000 00:00 0 \n"
			+ "Rss:                   0 kB\n"
			+ "Swap:                  5 kB\n"
			+ "7f0000400000-7f0000500000 r-xp 00001000 fd:01 1234                       /usr/lib/libc.so.6\n"
			+ "Rss:                  64 kB\n"
			+ "7f0000600000-7f0000700000 rw-p 00000000 00:00 0 \n"
			+ "Rss:                  12 kB\n"
			+ "Swap:                  0 kB\n";

	@Test
	public void parsesSmapsBlocks() {
		List<ProcMap> maps = ProcMap.parse(SMAPS);
		assertEquals(4, maps.size());
		ProcMap heap = maps.get(0);
		assertEquals("rw-p", heap.permissions());
		assertTrue(heap.anonymous());
		// Committed is Rss plus Swap: 100 kB + 20 kB = 120 kB, or 122880 bytes.
		assertEquals(120 * 1024, heap.committed());
		ProcMap library = maps.get(2);
		assertFalse(library.anonymous());
		assertEquals(0xfd, library.devMajor);
		// The file-backed map reports -1 for committed, and its device field fd:01 gives major
		// 0xfd.
		assertEquals(-1, library.committed());
	}

	@Test
	public void composesAdjacentAnonymousMaps() {
		List<ProcMap> maps = ProcMap.parse(SMAPS);
		CompositeMap composite = new CompositeMap(maps.get(0));
		composite.mergeIngorePermissions(maps.get(1));
		assertTrue(composite.mixedPermissions());
		// Size spans 7f0000000000 to 7f0000400000, that is 0x400000, and committed adds the parts:
		// 120 kB + 0 kB Rss + 5 kB Swap = 125 kB.
		assertEquals(0x400000, composite.size());
		assertEquals(125 * 1024, composite.committed());
		// the components are left as they were
		assertEquals(120 * 1024, maps.get(0).committed());
	}

	@Test
	public void refusesMapsThatCannotBeMerged() {
		List<ProcMap> maps = ProcMap.parse(SMAPS);
		refused(() -> new CompositeMap(maps.get(0), maps.get(1)));   // permissions differ
		// Map 3 starts at 7f0000600000 while map 0 ends at 7f0000100000, so the two do not touch.
		refused(() -> new CompositeMap(maps.get(0)).merge(maps.get(3)));   // not adjacent
		refused(() -> new CompositeMap(maps.get(2)));   // backed by a file
		// Maps 1 and 2 are adjacent and permissions are ignored, so the refusal comes from map 2
		// being file-backed.
		refused(() -> new CompositeMap(maps.get(1)).mergeIngorePermissions(maps.get(2)));
	}

	private static void refused(Runnable merge) {
		try {
			merge.run();
			// fail throws AssertionError, which the catch below does not take, so an accepted
			// merge fails the test.
			fail("merge accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
