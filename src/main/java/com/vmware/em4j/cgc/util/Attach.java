package com.vmware.em4j.cgc.util;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.sun.tools.attach.spi.AttachProvider;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility program which prints the local JMX connector address of the JVM
 * with the given pid, loading a JMX agent into it first if no address is
 * published yet.
 *
 * It is meant to be launched through sudo -u as the user owning the target
 * JVM, with that JVM's java executable and tools.jar on the class path, so
 * that the Attach API can reach JVMs of other users.
 */
public class Attach {
    private static final Logger logger = Logger.getLogger(Attach.class.getName());

    /**
     * Command line launcher.
     * 
     * @param args 1st argument is target JVM local pid, 2nd arg allows
     * -silent, or -level followed by a log level.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Accepted forms are: a pid alone, a pid plus -silent, or a pid plus -level and a level
        // name.
        if (args.length < 1 || args.length > 3) {
            logger.info("Usage: pid [-silent|-level log_level]");
            System.exit(1);
        }

        VirtualMachine vm = null;

        boolean verbose = false;

        // Check arguments now, before they start running JVMs
        if (args.length == 2) {
            if (args[1].equals("-silent")) {
                // -silent turns off this class's logging, so only the connector address reaches
                // standard out.
                logger.setLevel(Level.OFF);
            } else {
                logger.severe("Unrecognized second argument: " + args[1]);
                System.exit(1);
            }
        } else if (args.length == 3) {
            if (args[1].equals("-level")) {
                try {
                    Level level = Level.parse(args[2]);
                    // Parent handlers filter too, so raising only this logger's level would not
                    // let finer messages through.
                    for (Handler handler : logger.getParent().getHandlers()) {
                    	handler.setLevel(level);
                    }
                    logger.setLevel(level);
                } catch (IllegalArgumentException e) {
                    logger.severe("Log level specified is not a valid: " + args[2]);
                    System.exit(1);
                }
            } else {
                logger.severe("Unrecognized second argument: " + args[1]);
                System.exit(1);
            }
        }
        try {
            // This only validates the pid; it is then compared as a string with each descriptor
            // id.
            Integer.valueOf(args[0]);
        } catch (NumberFormatException e) {
            logger.severe("Specified pid is not a valid number: " + args[0]);
            System.exit(2);
        }

        // Every provider is searched, and each matching descriptor is attached and reported in
        // turn.
        for (AttachProvider p : AttachProvider.providers()) {
            logger.fine("Checking provider " + p.name());
            for (VirtualMachineDescriptor desc : p.listVirtualMachines()) {
                logger.fine("Checking JVM " + desc.displayName());
                try {
                    if (!args[0].equals(desc.id().toString())) {
                        logger.fine("Skipping " + desc.displayName()
                                + " (" + desc.id().toString() + ")");
                        continue;
                    }
                    logger.info("Attaching to " + desc.id() + " (" + desc.displayName() + ")");
                    vm = VirtualMachine.attach(desc);
                    String connectorAddr = getConnectorAddr(vm);
                    if (connectorAddr == null) {
                        // A configured agent is given the log level as its argument; the target's
                        // own management agent is loaded without one.
                        verbose = true;
                        logger.fine("No connector address");
                        // agent configured through the cgc.jmx.agent property
                        String jmxAgent = System.getProperty("cgc.jmx.agent");
                        // If no property configured, use the management agent
                        // of the target JVM
                        if (jmxAgent == null) {
                            jmxAgent = vm.getSystemProperties().getProperty("java.home")
                                + File.separator + "lib"
                                + File.separator + "management-agent.jar";
                            verbose = false;
                        }

                        try {
                            logger.fine("Injecting " + jmxAgent);
                            if (verbose) {
                            	// the configured agent gets our log level as its argument
                            	Level level = logger.getLevel() != null ? logger.getLevel() : logger.getParent().getLevel();
                            	vm.loadAgent(jmxAgent, level.toString());
                            } else if (new File(jmxAgent).exists()) {
                            	vm.loadAgent(jmxAgent);
                            } else {
                            	// Java 9 and later have no management-agent.jar
                            	vm.startLocalManagementAgent();
                            }
                        } catch (Exception e) {
                            // Load failures are only logged. The address is looked up again, and
                            // whether it is found decides the exit status.
                            logger.warning(e.getLocalizedMessage());
                        }
                        connectorAddr = getConnectorAddr(vm);
                    }
                    if (connectorAddr == null) {
                        logger.info("Connector address unavailable");
                        // Exit status 1 with nothing on standard out tells the caller that no
                        // address was obtained.
                        System.exit(1);
                    } else {
                        // Standard out carries only the address, and the caller reads it as the
                        // result.
                        System.out.println(connectorAddr);
                    }
                } catch (Exception e) {
                    logger.warning("Caught exception while getting connector address: " + e.getMessage());
                } finally {
                    // Detaches even after a failure, and resets vm so the next descriptor starts
                    // from null.
                    if (vm != null) {
                        vm.detach();
                        vm = null;
                    }
                }
            }
        }
    }

    /**
     * Prepare and return the localConnectorAddress property. If it is not
     * present in an agent's Properties object, it might be present in the
     * system Properties. Return whatever is found.
     */
    public static String getConnectorAddr(VirtualMachine vm) throws IOException {
        // The agent properties are checked first; the system properties are the fallback.
        String addr = vm.getAgentProperties()
                .getProperty("com.sun.management.jmxremote.localConnectorAddress");
        if (addr == null) {
            return vm.getSystemProperties().getProperty(
                    "com.sun.management.jmxremote.localConnectorAddress");
        }
        return addr;
    }
}
