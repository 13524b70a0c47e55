package com.vmware.em4j.cgc.util;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.sun.tools.attach.spi.AttachProvider;
import com.vmware.em4j.cgc.impl.SigarHelper;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Attach implementation which attaches through the Attach API in this
 * process, switching the effective uid to the target's user when needed.
 * 
 * It falls back to the sudo based attach of AttachHelper when:
 * 1. the target JVM is not listed by any AttachProvider,
 * 2. the target belongs to another user and we cannot change our effective uid,
 * 3. attaching or loading the JMX agent fails or times out.
 * 
 */
public class AttachDirect extends AttachHelper {
	private final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Failing here lets callers choose the sudo based attach instead.
	 */
	public AttachDirect (SigarHelper helper) throws Exception {
		super(helper);
		// Direct attach needs at least one AttachProvider.
		if (AttachProvider.providers().isEmpty()) {
			throw new Exception("No providers available for direct attach");
		}
	}

	@Override
	protected String getJmxUrl (long pid, long user, final Level agentVerbosity)
			throws Exception {
    	logger.finer("Checking to see if AttachProvider knows of " + pid);
    	boolean known = false;
		// Descriptor ids are compared with the pid written as a decimal string.
		providerLoop: for (AttachProvider p : AttachProvider.providers()) {
            logger.finest("Checking provider " + p.name());
            for (VirtualMachineDescriptor desc : p.listVirtualMachines()) {
                logger.finest("Checking VM " + desc.displayName()
                		+ ", looking for pid in ID: " + desc.id());
            	if (desc.id().equals(Long.toString(pid))) {
            		known = true;
            		break providerLoop;
            	}
            }
		}

		if (!known) {
			logger.fine("Target is not known to available providers (enable finest "
					+ "logging for provider details if they don't precede this entry)");
  			return super.getJmxUrl(pid, user, agentVerbosity);
		}

		// Another user's JVM needs an effective uid switch; without that capability the sudo based
		// attach is used.
		if (user != helper.getRealUid() && !helper.canSetEffectiveId()) {
			logger.fine("Direct masquerade as user " + user
					+ " is not possible, reverting to indirect attach");
  			return super.getJmxUrl(pid, user, agentVerbosity);
		}

		String jmxAgent = System.getProperty("cgc.jmx.agent");
		final VirtualMachine finalVM;

		VirtualMachine vm = null;
		Future<?> future = null;
		ExecutorService executor = null;

		try {
			logger.info("Attaching directly to " + pid);
			logger.finer("CGC uid: " + helper.getRealUid() + ", target uid: " + user);
  			// The effective uid is switched before attaching and restored in the finally block
  			// under the same condition.
  			if (user != helper.getRealUid()) {
  				logger.fine("Attempting to seteuid");
  				helper.switchUser((int) user);
  			}

  			vm = VirtualMachine.attach(Long.toString(pid));
  			logger.fine("Attached to " + pid + " via Attach API");
  			String url = connectorAddress(vm);
  			if (url == null) {
  				// The agent is loaded on its own thread so a target that hangs can be abandoned
  				// after the timeout.
  				executor = Executors.newFixedThreadPool(1);
  				final boolean verboseArg;
  				// without a configured agent, use the management agent of the target JVM
  				if (jmxAgent == null) {
  					jmxAgent = vm.getSystemProperties().getProperty("java.home")
  							+ File.separator + "lib" + File.separator + "management-agent.jar";
  					verboseArg = false;
  				} else {
  					verboseArg = true;
                }
  				finalVM = vm;
  				final String finalJmxAgent = jmxAgent;
  				logger.info("Loading JMX agent into " + pid);
  				// Exceptions from the load are wrapped so future.get rethrows them; they reach the
  				// Throwable handler, which falls back to the sudo based attach.
  				future = executor.submit(new Runnable() {
  					@Override public void run() {
  						try {
  				            if (verboseArg) {
  				            	finalVM.loadAgent(finalJmxAgent, agentVerbosity.toString());
  				            } else if (new File(finalJmxAgent).exists()) {
  				            	finalVM.loadAgent(finalJmxAgent);
  				            } else {
  				            	// Java 9 and later have no management-agent.jar
  				            	finalVM.startLocalManagementAgent();
  				            }
  						} catch (Exception e) {
  							throw new RuntimeException(e);
  						}
  					}
  				});
	  			// Waits up to 5 seconds. An interrupt restarts the wait with a full 5 seconds; a
	  			// timeout leads to the fallback.
	  			while (true) {
	  				try {
	  					future.get(5000, TimeUnit.MILLISECONDS);
	  					url = connectorAddress(vm);
	  					break;
	  				} catch (InterruptedException e) {
	  					// retry the wait
	  					continue;
	  				}
	  			}
  			}
  			logger.finer("Connector URL for " + pid + " is " + url);
  			return url;
		} catch (TimeoutException e) {
			// Interrupts the loading thread before the fallback starts a separate attempt.
			future.cancel(true);
			logger.info("Timeout while loading JMX setup agent into " + pid);
  			return super.getJmxUrl(pid, user, agentVerbosity);
		} catch (Throwable e) {
			logger.info("Failed to attach to " + pid + " using Attach API: " + e.getMessage());
  			return super.getJmxUrl(pid, user, agentVerbosity);
		} finally {
			// clean up state. If exceptions are raised during cleanup we don't change return value
			try {
				// Each cleanup step has its own try, so one failure neither skips the others nor
				// changes the returned value.
				if (vm != null) {
					vm.detach();
				}
			} catch (Exception ex) {
				logger.fine("Failed to detach from VM: " + ex.getMessage());
			}
			try {
				if (executor != null) {
					executor.shutdownNow();
				}
			} catch (Exception ex) {
				logger.fine("Failed to shut down executor pool: " + ex.getMessage());
			}
			try {
				if (user != helper.getRealUid()) {
					helper.restoreUser();
				}
			} catch (Exception ex) {
				logger.info("Failed to restore original uid after masquerade");
			}
		}
	}
}
