/*
 * Drives GuestCollector end to end from a recording. setUp writes three fixed samples to a file in
 * the layout that -file produces. Each test then builds a collector with -replay on that file,
 * runs rounds, and reads back what was published, either from guest info through fetch or from
 * another file through FileInventoryPublisherFactory. The collector's catalogue field is used
 * directly to add samples and to count them.
 */
package com.vmware.em4j.cgc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.SystemInfo;
import com.vmware.em4j.cgc.domain.VersionHeader;
import com.vmware.em4j.cgc.impl.FileInventoryPublisherFactory;
import com.vmware.em4j.cgc.impl.GuestInfoPublisher;
import com.vmware.em4j.cgc.impl.JacksonConverter;
import com.vmware.em4j.cgc.impl.ReplaySampler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuestCollectorTest {
	/**
	 * Rows follow RegularSample.Field: timestamp, committed, max heap, other, balloon, paging,
	 * actual, swapped heap. In each row committed plus other gives actual, e.g. 310 + 210 = 520 in
	 * the second.
	 */
	static final long[][] RECORDED = {
			{ 1000, 300, 1024, 200, 0, 0, 500, 0 },
			{ 1010, 310, 1024, 210, 16, 2, 520, 4 },
			{ 1020, 290, 1024, 200, 32, 0, 490, 8 } };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	String recording;

	@Before
	public void setUp() throws IOException {
		// The environment variable must be set, since new File rejects a null name; deleting the
		// directory keeps anything written there by an earlier test from being read back.
		FileUtils.deleteDirectory(new File(System.getenv("EM4J_GUESTINFO_DIR")));
		recording = record(folder.getRoot(), RECORDED);
	}

	/** Write a recording as -file does, with the given samples */
	static String record(File folder, long[][] samples) throws IOException {
		String file = new File(folder, "recording").getPath();
		PublisherFactory publishers = new FileInventoryPublisherFactory(file);
		ConciseCatalogue catalogue = new ConciseCatalogue();
		catalogue.setSamples(Arrays.asList(samples));
		// The header view gets a new VersionHeader, so it carries the running minimum compatible
		// versions; the historical view gets the samples in the order given.
		new TypeStorage<VersionHeader>(new JacksonConverter<VersionHeader>(VersionHeader.class),
				publishers.getPublisher("header")).store(new VersionHeader());
		new TypeStorage<ConciseCatalogue>(new JacksonConverter<ConciseCatalogue>(ConciseCatalogue.class),
				publishers.getPublisher("historical")).store(catalogue);
		return file;
	}

	/**
	 * Reads one view back from guest info and converts it to the given type with Jackson.
	 */
	static <T> T fetch(Class<T> type, String view) throws IOException {
		return new TypeStorage<T>(new JacksonConverter<T>(type), new GuestInfoPublisher(view)).fetch();
	}

	@Test
	public void roundPublishesToGuestInfoAndToAFile() throws Exception {
		// The same message is published twice, and the system view is expected to hold it once.
		GuestCollector.publishMessage("W", 15, "message");
		GuestCollector.publishMessage("W", 15, "message");
		GuestCollector.create(new String[] { "-replay", recording }).round();
		assertNotNull(fetch(VersionHeader.class, "header"));
		assertEquals(1, fetch(SystemInfo.class, "system").getMessages().size());
		// After one round of replay, the first historical sample is expected to equal the first
		// recorded row.
		assertArrayEquals(RECORDED[0], fetch(ConciseCatalogue.class, "historical").getSamples().get(0));

		String file = new File(folder.getRoot(), "published").getPath();
		// With -file the same views are also written to that file, so each one must be readable
		// there.
		GuestCollector.create(new String[] { "-replay", recording, "-file", file }).round();
		PublisherFactory published = new FileInventoryPublisherFactory(file);
		for (String view : new String[] { "header", "system", "historical" }) {
			assertNotNull(view, published.getPublisher(view).pull());
		}
	}

	@Test
	public void controlResetEmptiesTheCatalogueAndClearsTheControl() throws Exception {
		GuestCollector collector = GuestCollector.create(new String[] { "-replay", recording });
		collector.round();
		// A sample with different data, so the catalogue holds more than one sample before the
		// reset.
		RegularSample later = new RegularSample();
		later.setData(RECORDED[2]);
		collector.catalogue.addSample(later);
		// Asks for a reset through the control view; after the next round, one sample is expected
		// to remain.
		new GuestInfoPublisher("control").push("{\"resetHistory\":true}");
		collector.round();
		assertEquals(1, collector.catalogue.size());
		// the control record is cleared by a process the collector does not wait for
		for (int i = 0; i < 100 && fetch(Control.class, "control").getResetHistory(); i++) {
			Thread.sleep(100);
		}
		// The loop above polls up to 100 times at 100 ms, 10 s in all, before this check.
		assertEquals(false, fetch(Control.class, "control").getResetHistory());
	}

	@Test
	public void fileRecordingIsReplayed() throws Exception {
		String file = new File(folder.getRoot(), "recorded").getPath();
		// A rate of 1000 and up to 200 rounds 50 ms apart, 10 s in all, give the replay time to
		// pass all three recorded samples into the catalogue and the file.
		GuestCollector collector = GuestCollector.create(new String[] { "-replay", recording, "-rate", "1000", "-file", file });
		for (int i = 0; i < 200 && collector.catalogue.size() < RECORDED.length; i++) {
			collector.round();
			Thread.sleep(50);
		}
		ReplaySampler replay = new ReplaySampler(file, 1000);
		List<long[]> replayed = new ArrayList<long[]>();
		for (int i = 0; i < 200 && replayed.size() < RECORDED.length; i++) {
			long[] data = ((RegularSample) replay.takeSample().sample).getData();
			// A row is kept only when its timestamp differs from the last row kept, so repeated
			// takes of one sample count once.
			if (replayed.isEmpty() || replayed.get(replayed.size() - 1)[0] != data[0]) {
				replayed.add(data);
			}
			Thread.sleep(50);
		}
		// The file written with -file, when replayed, is expected to give back the recording row
		// for row.
		assertArrayEquals(RECORDED, replayed.toArray());
	}

	@Test
	public void wrongOptionIsRefused() throws Exception {
		// An unknown option, and -interval given last with nothing after it; create must throw
		// IllegalArgumentException for both.
		for (String[] args : new String[][] { { "-verbose" }, { "-stdout", "-interval" } }) {
			try {
				GuestCollector.create(args);
				fail("accepted " + Arrays.toString(args));
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
