package com.vmware.em4j.cgc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.em4j.cgc.SampleData;
import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.RegularSample.Field;
import com.vmware.em4j.cgc.util.Attach;
import com.vmware.em4j.cgc.util.AttachHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Samples one started stand-in JVM only: sampling every Java process would
 * attach to the build's own JVMs.
 */
public class LiveSamplingTest {
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	private static Process agent;
	private static long pid;

	@BeforeClass
	public static void startStandIn() throws Exception {
		agent = new ProcessBuilder(JAVA, "stubs/Em4jAgent.java", "2.1", "1.9", "1.10")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(agent.getInputStream())).readLine());
		pid = agent.pid();
	}

	@AfterClass
	public static void stopStandIn() {
		agent.destroy();
	}

	@Test
	public void takeSampleOfStandIn() {
		SigarHelper helper = new SigarHelper();
		SampleData data = new LiveSampler(helper, new JavaProcessInfoCollector(helper)).takeSample(pid);
		assertEquals(1, data.processes.size());
		assertTrue(((RegularSample) data.sample).getData()[Field.COMMITTED.ordinal()] > 0);
		assertEquals("2.1", data.minVersions.getMinAgent().toString());
		assertEquals("1.9", data.minVersions.getMinUI().toString());
		assertEquals("1.10", data.minVersions.getMinCGC().toString());
	}

	private static Process attach(String pid) throws Exception {
		Process process = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
				Attach.class.getName(), pid, "-silent").start();
		process.waitFor();
		return process;
	}

	@Test
	public void attachUtilityPrintsTheJmxAddress() throws Exception {
		Process process = attach(Long.toString(pid));
		assertEquals(0, process.exitValue());
		assertTrue(IOUtils.toString(process.getInputStream()).startsWith("service:jmx:"));
		assertEquals(2, attach("abc").exitValue());
	}

	@Test
	public void attachHelperFindsTheAddressThroughSudo() throws Exception {
		String url = new AttachHelper(new SigarHelper()).getJmxUrl(pid, Level.INFO);
		assertTrue(url, url.startsWith("service:jmx:"));
	}
}
