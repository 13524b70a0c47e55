/*
 * Round-trips each inventory record type through JacksonConverter and TypeStorage over a file
 * view. A record is stored by one factory and fetched by a fresh factory on the same file, and
 * both are converted back to text for comparison. The records carry nested objects, lists of long
 * arrays and a null field, and each of these must survive the trip.
 */
package com.vmware.em4j.cgc.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.em4j.cgc.SampleData;
import com.vmware.em4j.cgc.TypeStorage;
import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.domain.Em4jInfo;
import com.vmware.em4j.cgc.domain.HeapInfo;
import com.vmware.em4j.cgc.domain.Message;
import com.vmware.em4j.cgc.domain.SystemInfo;
import com.vmware.em4j.cgc.domain.VersionHeader;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JacksonConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Store the record and fetch it back, both through a file view */
	private <T> void roundTrip(Class<T> type, T record) throws Exception {
		JacksonConverter<T> converter = new JacksonConverter<T>(type);
		File file = new File(folder.getRoot(), "inventory");
		new TypeStorage<T>(converter, new FileInventoryPublisherFactory(file.getPath()).getPublisher("view")).store(record);
		// A new factory on the same path does the fetch, so the record is read from the file
		// rather than from the publisher object that stored it.
		T fetched = new TypeStorage<T>(converter, new FileInventoryPublisherFactory(file.getPath()).getPublisher("view")).fetch();
		// Comparing the converted strings keeps the check independent of whether the domain types
		// define equals.
		assertEquals(converter.convertToString(record), converter.convertToString(fetched));
	}

	@Test
	public void catalogueGoesOutAndBackUnchanged() throws Exception {
		ConciseCatalogue catalogue = new ConciseCatalogue();
		catalogue.setSamples(Arrays.asList(new long[] { 10, 1, 2, 3, 4, 5, 6, 7 }, new long[] { 20, 7, 6, 5, 4, 3, 2, 1 }));
		roundTrip(ConciseCatalogue.class, catalogue);
	}

	@Test
	public void headerGoesOutAndBackUnchanged() throws Exception {
		VersionHeader header = new VersionHeader();
		header.getMinimumCompatibleVersions().setCgc("1.4.2");
		roundTrip(VersionHeader.class, header);
	}

	@Test
	public void systemInfoGoesOutAndBackUnchanged() throws Exception {
		SampleData data = new SampleData(null);
		data.updateAgentMinimumVersion("2.1");
		data.updateCGCMinimumVersion("1.10");
		JavaProcessInternal process = new JavaProcessInternal(42);
		process.setMainClassName("Main");
		process.setHeapInfo(new HeapInfo());
		process.getHeapInfo().setCommitted(1 << 20);
		process.setEm4jInfo(new Em4jInfo());
		process.getEm4jInfo().setAgentVersion("2.1");
		SystemInfo info = new SystemInfo();
		info.setMinVersions(data.minVersions);
		info.setProcesses(Arrays.asList(process));
		// The second message has null where the first has 42L, so a null value must come back as
		// null.
		info.setMessages(Arrays.asList(new Message("W", 15, "text", 42L), new Message("E", 2, "text", null)));
		roundTrip(SystemInfo.class, info);
	}
}
