/*
 * Tests that several named views share one inventory file. Values pushed through one
 * FileInventoryPublisherFactory are read back by a second factory on the same path, and each view
 * sees only its own latest value. A view never pushed to reads null, and a properties key sends
 * every identifier beginning with it to another file.
 */
package com.vmware.em4j.cgc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.em4j.cgc.PublisherFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileInventoryPublisherFactoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void viewsShareOneFileAndReadBackTheirOwnData() throws Exception {
		String file = new File(folder.getRoot(), "inventory").getPath();
		PublisherFactory factory = new FileInventoryPublisherFactory(file);
		factory.getPublisher("system").push("{\"a\":1}\n");
		factory.getPublisher("historical").push("[view=x, length=3]");
		// This push replaces the earlier system value, so the reader gets {"a":2} back.
		factory.getPublisher("system").push("{\"a\":2}");

		PublisherFactory reader = new FileInventoryPublisherFactory(file);
		assertEquals("{\"a\":2}", reader.getPublisher("system").pull());
		assertEquals("[view=x, length=3]", reader.getPublisher("historical").pull());
		assertNull(reader.getPublisher("control").pull());

		// identifiers under one prefix share that prefix's file
		final String sysFile = new File(folder.getRoot(), "sys").getPath();
		// The anonymous subclass's initializer sets properties before any publisher is requested.
		PublisherFactory prefixed = new FileInventoryPublisherFactory(file) {{ properties.setProperty("sys", sysFile); }};
		prefixed.getPublisher("system").push("s");
		prefixed.getPublisher("sysctl").push("c");
		assertEquals("s", new FileInventoryPublisher(sysFile).pull("system"));
	}
}
