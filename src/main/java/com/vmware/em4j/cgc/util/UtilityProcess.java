package com.vmware.em4j.cgc.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

/**
 * A child process whose output is read as it comes, so that the child never
 * blocks on a full pipe.
 */
public class UtilityProcess {
	private final Process process;
	private final StringBuffer stdout = new StringBuffer();
	private final StringBuffer stderr = new StringBuffer();
	private final Thread stdoutReader;
	private final Thread stderrReader;

	private UtilityProcess(Process process) {
		this.process = process;
		this.stdoutReader = read(process.getInputStream(), stdout);
		this.stderrReader = read(process.getErrorStream(), stderr);
	}

	private static Thread read(final InputStream in, final StringBuffer output) {
		Thread reader = new Thread(() -> {
			try (Reader r = new InputStreamReader(in)) {
				char[] buffer = new char[4096];
				int n;
				while ((n = r.read(buffer)) >= 0) {
					output.append(buffer, 0, n);
				}
			} catch (IOException e) {
				// the stream was closed; what was read is kept
			}
		});
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	/**
	 * Start a command line, split at white space
	 */
	public static UtilityProcess exec(String command) throws IOException {
		return new UtilityProcess(Runtime.getRuntime().exec(command));
	}

	/**
	 * Start a command, such as a setuid tool, given as its arguments
	 */
	public static UtilityProcess seteidExec(String[] command) throws IOException {
		return new UtilityProcess(Runtime.getRuntime().exec(command));
	}

	public Process getProcess() {
		return process;
	}

	/**
	 * Wait up to millis milliseconds for the process to end
	 * 
	 * @return the exit value, or -1 if the process still runs
	 */
	public int exitValue(long millis) throws InterruptedException {
		return process.waitFor(millis, TimeUnit.MILLISECONDS) ? process.exitValue() : -1;
	}

	/**
	 * Wait for the process to end and return its exit value
	 */
	public int exitValue() throws InterruptedException {
		return process.waitFor();
	}

	/**
	 * @return the whole standard output, once the process has closed it
	 */
	public String getStdOut() {
		return whole(stdoutReader, stdout);
	}

	/**
	 * @return the whole standard error, once the process has closed it
	 */
	public String getStdErr() {
		return whole(stderrReader, stderr);
	}

	private static String whole(Thread reader, StringBuffer output) {
		try {
			reader.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return output.toString();
	}

	public void destroy() {
		process.destroy();
	}
}
