/*
 * Runs live sampling and the Attach utility against separate JVMs started from
 * stubs/Em4jAgent.java, which registers an Em4jInfo MBean holding the versions it is given. One
 * such process is started before all tests and destroyed after them, and its pid is shared through
 * static fields; one test starts its own. Attach always runs in a child JVM on this test's class
 * path, and its exit code and output are checked.
 */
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
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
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
	/**
	 * The java launcher of the runtime running the tests, so child processes use the same JVM.
	 */
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	private static Process agent;
	private static long pid;

	@BeforeClass
	public static void startStandIn() throws Exception {
		agent = standIn();
		pid = agent.pid();
	}

	private static Process standIn() throws Exception {
		// Launches the stub as a single source file, resolved against the working directory, with
		// agent, minimum UI and minimum CGC versions in that order.
		Process process = new ProcessBuilder(JAVA, "stubs/Em4jAgent.java", "2.1", "1.9", "1.10")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the stub prints ready, which it does only after registering its MBean, so
		// no test queries it too early.
		assertEquals("ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
		return process;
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
		// The three minimum versions must match the stub's arguments 2.1, 1.9 and 1.10.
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
		// A pid that is not a number makes Attach exit with code 2.
		assertEquals(2, attach("abc").exitValue());
	}

	/** A configured JMX agent: publishes an address that names the level it was given. */
	public static class ConnectorAgent {
		/**
		 * agentmain is the entry point the JVM calls when this class is loaded as an agent into a
		 * running JVM, and it receives the agent's argument string.
		 */
		public static void agentmain(String level) {
			System.setProperty("com.sun.management.jmxremote.localConnectorAddress", "service:jmx:test:" + level);
		}
	}

	@Test
	public void attachUtilityLoadsTheConfiguredAgentWithItsLevel() throws Exception {
		File jar = File.createTempFile("agent", ".jar");
		jar.deleteOnExit();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Agent-Class", ConnectorAgent.class.getName());
		String entry = ConnectorAgent.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry(entry));
			IOUtils.copy(getClass().getClassLoader().getResourceAsStream(entry), out);
		}
		// A separate target is used so the property this agent sets does not change what the
		// shared process reports to other tests; finally destroys it even when an assertion fails.
		Process target = standIn();
		try {
			Process process = new ProcessBuilder(JAVA, "-Dcgc.jmx.agent=" + jar, "-cp", System.getProperty("java.class.path"),
					Attach.class.getName(), Long.toString(target.pid())).start();
			// Attach prints the address the loaded agent published, and its ending INFO is the
			// level Attach passed to the agent.
			assertEquals("service:jmx:test:INFO\n", IOUtils.toString(process.getInputStream()));
			assertEquals(0, process.waitFor());
		} finally {
			target.destroy();
		}
	}

	@Test
	public void attachHelperFindsTheAddressThroughSudo() throws Exception {
		String url = new AttachHelper(new SigarHelper()).getJmxUrl(pid, Level.INFO);
		assertTrue(url, url.startsWith("service:jmx:"));
	}
}
