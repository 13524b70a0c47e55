/*
 * Gathers details of one Java process. collect gets the process's JMX connector address from the
 * attach helper and connects. It reads the heap usage, the main class and, when the agent MBean is
 * registered, the agent's versions, then adds the swapped heap parsed from /proc/PID/smaps.
 * collect throws nothing: a failed step becomes a warning message on the returned process, code 20
 * for no address and 21 for any exception. The constructor prefers AttachDirect and falls back to
 * the plain AttachHelper when that cannot be built.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.domain.Em4jInfo;
import com.vmware.em4j.cgc.domain.HeapInfo;
import com.vmware.em4j.cgc.util.AttachDirect;
import com.vmware.em4j.cgc.util.AttachHelper;
import com.vmware.em4j.cgc.util.CompositeMap;
import com.vmware.em4j.cgc.util.ProcMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Collects the heap, main class and EM4J agent versions of a Java process
 * over its local JMX connector, and its swapped heap from /proc.
 */
public class JavaProcessInfoCollector {
	private static final String EM4J_INFO = "com.vmware.em4j:type=Em4jInfo";
	private final Logger logger = Logger.getLogger(getClass().getName());
	private final AttachHelper attach;

	public JavaProcessInfoCollector(SigarHelper helper) {
		AttachHelper attachHelper;
		try {
			// Any exception while building it selects the fallback.
			attachHelper = new AttachDirect(helper);
		} catch (Exception e) {
			logger.info("Direct attach unavailable, attaching through sudo: " + e.getMessage());
			attachHelper = new AttachHelper(helper);
		}
		this.attach = attachHelper;
	}

	/**
	 * @param pid the Java process
	 * @param noSmaps true where /proc/PID/smaps can't be read, off Linux
	 * @return the process, with a message for each step that failed
	 */
	public JavaProcessInternal collect(long pid, boolean noSmaps) {
		JavaProcessInternal process = new JavaProcessInternal(pid);
		try {
			String url = attach.getJmxUrl(pid, Level.WARNING);
			// Null and empty are both treated as no address, and the process returns without heap
			// info.
			if (url == null || url.isEmpty()) {
				process.addMessage("W", 20, "No JMX connector address for the process");
				return process;
			}
			// try-with-resources closes the connection even when a later read throws.
			try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
				MBeanServerConnection server = connector.getMBeanServerConnection();
				MemoryUsage heap = ManagementFactory.newPlatformMXBeanProxy(server,
						ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class).getHeapMemoryUsage();
				HeapInfo heapInfo = new HeapInfo();
				heapInfo.setCommitted(heap.getCommitted());
				heapInfo.setMax(heap.getMax());
				process.setHeapInfo(heapInfo);

				String command = ManagementFactory.newPlatformMXBeanProxy(server,
						ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class)
						.getSystemProperties().get("sun.java.command");
				if (command != null) {
					// The first space-separated token is kept, so "Main --port 80" gives "Main".
					process.setMainClassName(command.split(" ")[0]);
				}

				ObjectName name = new ObjectName(EM4J_INFO);
				// When the MBean is absent, em4jInfo stays null, which marks a process with no
				// agent.
				if (server.isRegistered(name)) {
					Em4jInfo info = new Em4jInfo();
					info.setAgentVersion((String) server.getAttribute(name, "AgentVersion"));
					info.setMinimumUIVersion((String) server.getAttribute(name, "MinimumUIVersion"));
					info.setMinimumCGCVersion((String) server.getAttribute(name, "MinimumCGCVersion"));
					process.setEm4jInfo(info);
				}
			}
			if (!noSmaps) {
				// Runs after the connection has closed, using the maximum heap read above as the
				// size the heap mapping must reach.
				process.getHeapInfo().setSwapped(swappedHeap(pid, process.getHeapInfo().getMax()));
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Collection failed for " + pid, e);
			// The text carries the exception's toString, giving its class and message.
			process.addMessage("W", 21, "Unable to collect data for the process: " + e);
		}
		return process;
	}

	/**
	 * Read the swapped heap: the Swap of the composite anonymous mapping that
	 * holds the heap, taken as the smallest one that spans the maximum heap.
	 * 
	 * @return swapped heap in bytes
	 */
	static long swappedHeap(long pid, long maxHeap) throws IOException {
		String smaps = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/smaps")));
		List<CompositeMap> composites = new ArrayList<CompositeMap>();
		CompositeMap current = null;
		// Adjacent anonymous mappings join the current composite whatever their permissions; a
		// mapping backed by a file ends the run, and the next anonymous one starts a new
		// composite.
		for (ProcMap map : ProcMap.parse(smaps)) {
			if (current != null && ProcMap.mergable(current, map, true)) {
				current.mergeIngorePermissions(map);
			} else if (map.anonymous()) {
				current = new CompositeMap(map);
				composites.add(current);
			} else {
				current = null;
			}
		}
		CompositeMap heap = null;
		for (CompositeMap composite : composites) {
			// The smallest composite at least as large as the maximum heap wins; for composites of
			// 512 MB, 1 GB and 4 GB with a 1 GB maximum heap, the 1 GB one is picked, and with
			// equal sizes the first is kept.
			if (composite.size() >= maxHeap && (heap == null || composite.size() < heap.size())) {
				heap = composite;
			}
		}
		Long swap = (heap == null) ? null : heap.smapsValues.get("Swap");
		// smaps gives Swap in kB, so 2048 becomes 2097152 bytes; with no matching composite or no
		// Swap value the result is 0.
		return (swap == null) ? 0 : swap * 1024;
	}
}
