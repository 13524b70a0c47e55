package com.vmware.em4j.cgc.util;

import com.sun.tools.attach.VirtualMachine;
import com.vmware.em4j.cgc.GuestCollector;
import com.vmware.em4j.cgc.impl.SigarHelper;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.hyperic.sigar.ProcCred;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarPermissionDeniedException;

/**
 * Support class for using Attach to get JMX URL.
 */
public class AttachHelper {

    /**
     * Separates class path entries for the child JVM; it is also escaped in the suggested sudoers
     * entry.
     */
    protected static final String pSep = System.getProperty("path.separator");
	private final Logger logger = Logger.getLogger(getClass().getName());
	protected SigarHelper helper;
	
	public AttachHelper(SigarHelper helper) {
		this.helper = helper;
		// Sets the attach timeout property read by IBM attach implementations for attaches made
		// from this process.
		System.setProperty("com.ibm.tools.attach.timeout", "10000");
	}

    /**
     * Retrieve the canonical path for the running java executable. Uses the
     * process executable reported by sigar; if that is denied, tries an
     * absolute java path from the process arguments and finally reads
     * /proc/[pid]/exe through sudo as the process's user.
     */
    protected File getJavaExe(long pid, long user) throws Exception {
        // An empty value means the executable has not been found yet.
        String javaExe = "";

        try {
            ProcExe pExe = helper.getSigarProxy().getProcExe(pid);
            if (pExe == null) {
                logger.fine("Unable to get sigar representation for "
                        + pid + ", process may have exited");
                // Callers treat null as "no JMX URL".
                return null;
            }
            javaExe = pExe.getName();
        } catch (SigarPermissionDeniedException e) {
            logger.fine("Permission denied when attempting to determine java executable for " + pid);
            String[] args = new String[] {};
            try {
                args = helper.getSigarProxy().getProcArgs(pid);
            } catch (SigarException x) {
                logger.finer("Unable to get args for process");
            }
            // Only an absolute path ending in "java" is taken from the command line; relative
            // paths depend on the target's working directory.
            if (args.length != 0
                    && args[0].charAt(0) == '/' && args[0].endsWith("java")) {
                // use the absolute path from the command line
                File exe = new File(args[0]);
                if (exe.canExecute()) {
                    javaExe = args[0];
                }
            }
            if (javaExe.length() == 0) {
                // This may incur a prompt if the user doesn't have blanket nopasswd
                String cmd = "sudo -S -u #" + user + " /bin/readlink -sn /proc/" + pid + "/exe";
                logger.info("Using the following command to determine precise java executable: " + cmd);
                UtilityProcess process = UtilityProcess.exec(cmd);
                process.getProcess().getOutputStream().close();
                while (true) {
                    try {
                        // 5 seconds is hardcoded
                        int ret = process.exitValue(5000);
                        if (ret == 0) {
                            javaExe = process.getStdOut().trim();
                            break;
                        }
                        if (ret == -1) {
                            process.destroy();
                        }
                        // look for specific message, inform the user via log and ops
                        String stderr = process.getStdErr();

                        // Sudo's password prompt on stderr means no sudoers rule exists, so the
                        // user is told which line to add.
                        if ((stderr.startsWith("sudo") || stderr.startsWith("[sudo"))
                                && stderr.contains("password")) {
                            String username = System.getProperty("user.name");
                            String msg = "Non-interactive sudo for determining precise JVM executable"
                                    + " has not been configured for " + username;
                            logger.warning(msg);
                            GuestCollector.publishMessage("W", 15, msg + ". See log for corrective action.");
                            logger.info("Use \"visudo -f /etc/sudoers.d/em4j\" to add the following line (with trailing newline):"
                                    + System.getProperty("line.separator")
                                    + username + " localhost=(ALL) NOPASSWD: /bin/readlink -sn /proc/[0-9]*/exe");
                        }
                        // Every nonzero exit ends in an exception; the loop repeats only after an
                        // interrupt.
                        throw new Exception("Unable to determine executable file, readlink exited with return value "
                                + process.exitValue() + ": " + process.getStdErr() + " " + process.getStdOut());
                    } catch (InterruptedException x) {
                        // retry the wait
                    }
                }
            }
        }

        // Resolve symlinks to the real executable.
        return new File(javaExe).getCanonicalFile();
    }

    /**
     * Look up the owner of the given pid and return the local JMX URL of that
     * JVM, or null if the process information is unavailable.
     */
    public String getJmxUrl(long pid, final Level agentVerbosity) throws Exception {

        // Null credentials mean the process is gone, so there is no URL.
        ProcCred cred = helper.getSigarProxy().getProcCred(pid);
        if (cred == null) {
            logger.fine("Unable to get sigar representation for "
                    + pid + " credentials, process may have exited");
            return null;
        }
        // The owner's uid decides which user sudo runs the Attach utility as.
        long user = cred.getUid();
        return getJmxUrl(pid, user, agentVerbosity);
    }

    /**
     * Given the specified pid and uid, determine the LocalConnectorAddress of
     * the local JMX server by running the Attach utility through sudo as the
     * target's user, with the target JVM's java executable and tools.jar.
     * The utility enables the local JMX server if needed.
     */
    protected String getJmxUrl(long pid, long user, final Level agentVerbosity) throws Exception {

    	logger.finer("Checking to see if AttachProvider knows of " + pid);
        String classpath = "";
        File targetJavaExe = getJavaExe(pid, user);
        if (targetJavaExe == null) {
            return null;
        }

        // A JRE inside a JDK lives in <jdk>/jre, so tools.jar is one level
        // further up.
        if (targetJavaExe.getParentFile().getParent().endsWith("jre")) {
            try {
                // Example: /opt/jdk/jre/bin/java and /opt/jdk/bin/java both give
                // /opt/jdk/lib/tools.jar.
                classpath = targetJavaExe.getParentFile().getParentFile().getParent() + "/lib/tools.jar";
            } catch (NullPointerException e) {
                // no parent directory; classpath stays empty
            }
        } else {
            try {
                classpath = targetJavaExe.getParentFile().getParent() + "/lib/tools.jar";
            } catch (NullPointerException e) {
                // same as above.
            }
        }

        if (classpath.length() == 0) {
            // not enough information to make direct attach request
            return null;
        }
        // Append our own classpath so the Attach class can be found.
        classpath += pSep + System.getProperty("java.class.path");
        // The agent property is passed on so the child Attach loads the same agent.
        String jmxAgent = System.getProperty("cgc.jmx.agent");
        String agentDef = "";
        if (jmxAgent != null) {
        	agentDef = "-Dcgc.jmx.agent=" + jmxAgent;
        }
        // Without a matching sudoers entry sudo asks for a password, which
        // fails as stdin is closed.
        String cmd = "sudo -S -u #" + user + " "
                        + targetJavaExe + " -cp " + classpath + " " + agentDef + " "
                        + Attach.class.getName() + " " + pid + " -level " + agentVerbosity;
        // sudoers line suggested to the user when sudo asks for a password
        String sudoersEntry = targetJavaExe + " -cp "
                        + classpath.replace(pSep, "\\" + pSep) + " " + agentDef + " "
                        + Attach.class.getName() + " [0-9]* -level *";
        logger.info("Using the following command to retrieve local JMX URL: " + cmd);
        UtilityProcess process = UtilityProcess.exec(cmd);
        process.getProcess().getOutputStream().close();
        while (true) {
            try {
                // 5 seconds is hardcoded, see also readlink proc code
                int ret = process.exitValue(5000);
                if (ret != 0) {
                    // A result of -1 destroys the process before its output is read.
                    if (ret == -1) {
                        process.destroy();
                    }
                    // look for specific message, inform the user via log and ops
                    String stderr = process.getStdErr();
                    if ((stderr.startsWith("sudo") || stderr.startsWith("[sudo"))
                            && stderr.contains("password")) {
                        String username = System.getProperty("user.name");
                        logger.warning("Non-interactive sudo for installing JMX bootstrap agent"
                                + " has not been configured for the JVM used by " + pid);
                        logger.info("Use \"visudo -f /etc/sudoers.d/em4j\" to add the following line (with trailing newline):"
                                + System.getProperty("line.separator") + username + " localhost=(ALL) NOPASSWD: "
                                + sudoersEntry);
                        GuestCollector.publishMessage("W", 15, "Non-interactive sudo for installing JMX bootstrap agent"
                                + " has not been configured for this user/JVM combination."
                                + " See log for corrective action.", pid);
                    }

                    // Any nonzero exit becomes an exception carrying both output streams.
                    throw new Exception("local JMX url unavailable. Attach exited with return value "
                                    + process.exitValue() + ": " + process.getStdErr() + " " + process.getStdOut());
                }

                // Attach exits 0 with nothing printed when no listed JVM has the pid, which gives
                // an empty string here.
                String url = process.getStdOut().trim();
                // Look for any additional logging and offer it up as debug info.
                String stderr = process.getStdErr().trim();
                if (stderr != null && stderr.length() > 0) {
                	// Each line of the child's stderr is tab-indented to set it apart in this log.
                	stderr = "\t" + stderr.replace(
                			System.getProperty("line.separator"),
                			System.getProperty("line.separator") + "\t");
                	logger.info("Attach utility logging output:"
                			+ System.getProperty("line.separator") + stderr);
                }
                return url;
            } catch (InterruptedException e) {
                // retry the wait
            }
        }
    }

	/**
	 * Prepare and return the localConnectorAddress property. If it is not
	 * present in an agent's Properties object, it might be present in the
	 * system Properties. Return whatever is found.
	 */
	protected String connectorAddress (VirtualMachine vm) throws IOException {
		// The agent properties are checked first; the system properties are the fallback.
		String addr = vm.getAgentProperties().getProperty(
				"com.sun.management.jmxremote.localConnectorAddress");
		if (addr == null) {
			addr = vm.getSystemProperties().getProperty(
					"com.sun.management.jmxremote.localConnectorAddress");
		}
		return addr;
	}
}
