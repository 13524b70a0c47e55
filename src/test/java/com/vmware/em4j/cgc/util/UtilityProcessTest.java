/*
 * Tests UtilityProcess exit values and output capture, and that GuestLib reads the ballooned
 * memory amount.
 */
package com.vmware.em4j.cgc.util;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class UtilityProcessTest {
	@Test
	public void exitValueIsMinusOneWhileRunning() throws Exception {
		UtilityProcess process = UtilityProcess.exec("sleep 60");
		try {
			// -1 is returned while sleep 60 still runs; finally kills it.
			assertEquals(-1, process.exitValue(100));
		} finally {
			process.destroy();
		}
		// Standard output and standard error come back separately, along with the exit code 3.
		UtilityProcess echo = UtilityProcess.seteidExec(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" });
		assertEquals(3, echo.exitValue());
		assertEquals("out\n", echo.getStdOut());
		assertEquals("err\n", echo.getStdErr());
	}

	@Test
	public void readsTheBalloonThroughTheToolbox() throws Exception {
		// the stand-in reads the file that the build names in EM4J_BALLOON_FILE
		Files.write(Paths.get(System.getenv("EM4J_BALLOON_FILE")), "512\n".getBytes());
		assertEquals(512, new GuestLib().getMemBallooned());
	}
}
