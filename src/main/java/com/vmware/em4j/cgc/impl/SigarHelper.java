package com.vmware.em4j.cgc.impl;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.vmware.em4j.cgc.GuestCollector;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;

/**
 * Access to sigar's system and process information, and to the real and
 * effective user ids of this process.
 */
public class SigarHelper {
	static {
		// Debian's libhyperic-sigar-java installs the native library as
		// libsigar.so on java.library.path; sigar's own loader would look for
		// an architecture specific name unless org.hyperic.sigar.path is given.
		if (System.getProperty("org.hyperic.sigar.path") == null) {
			System.loadLibrary("sigar");
			System.setProperty("org.hyperic.sigar.path", "-");
		}
	}

	interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load("c", CLibrary.class);

		int getuid();

		int seteuid(int uid) throws LastErrorException;
	}

	public static class SwapInfo {
		private final long swapPagesOutTotal;

		SwapInfo(long swapPagesOutTotal) {
			this.swapPagesOutTotal = swapPagesOutTotal;
		}

		public long getSwapPagesOutTotal() {
			return swapPagesOutTotal;
		}
	}

	private final Logger logger = Logger.getLogger(getClass().getName());
	private final Sigar sigar = new Sigar();
	private final SigarProxy sigarProxy = SigarProxyCache.newInstance(sigar, 1000);
	private long swapPagesOutTotal = 0;

	public Sigar getSigar() {
		return sigar;
	}

	public SigarProxy getSigarProxy() {
		return sigarProxy;
	}

	/**
	 * @return the total of swap page-outs; the last known total when it can't
	 * be read
	 */
	public SwapInfo collectSwapInfo() {
		try {
			swapPagesOutTotal = sigar.getSwap().getPageOut();
		} catch (SigarException e) {
			GuestCollector.publishMessage("E", 4, "Unable to get swap activity for system");
		}
		return new SwapInfo(swapPagesOutTotal);
	}

	/**
	 * @return the pids of the Java processes whose command line does not name
	 * the given class
	 */
	public Set<Long> getJavaPidsExceptClass(Class<?> excluded) {
		Set<Long> pids = new TreeSet<Long>();
		try {
			for (long pid : sigar.getProcList()) {
				try {
					if ("java".equals(sigar.getProcState(pid).getName())
							&& !Arrays.asList(sigar.getProcArgs(pid)).contains(excluded.getName())) {
						pids.add(pid);
					}
				} catch (SigarException e) {
					logger.finest("Skipping process " + pid + ": " + e.getMessage());
				}
			}
		} catch (SigarException e) {
			GuestCollector.publishMessage("E", 5, "Unable to list the processes of the system");
		}
		return pids;
	}

	public long getRealUid() {
		return CLibrary.INSTANCE.getuid();
	}

	/**
	 * @return whether this process may take another effective uid, which
	 * needs root
	 */
	public boolean canSetEffectiveId() {
		return getRealUid() == 0;
	}

	public void switchUser(int uid) {
		CLibrary.INSTANCE.seteuid(uid);
	}

	public void restoreUser() {
		CLibrary.INSTANCE.seteuid((int) getRealUid());
	}
}
