package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Publisher;
import com.vmware.em4j.cgc.util.UtilityProcess;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Stores a string under guestinfo key "guestinfo.em4j.<key>" by running the rpctool with
 * "info-get" or "info-set"; the tool path can be changed via the em4j.cgc.rpctool property or
 * setGuestInfoCommand.
 */
public class GuestInfoPublisher implements Publisher
{
  private final Logger logger = Logger.getLogger(getClass().getName());

  private static final String PREFIX = "guestinfo.em4j.";

  /**
   * Path name of tool used to push and pull guest info data.
   */
  private static final String RPCTOOL = "/usr/sbin/vmware-rpctool";

  /**
   * Maximum length of a full rpctool command storing under a single key. Can be overridden with the
   * property com.springsource.em4j.option.maxKeySize.
   */
  public static final int RPCTOOL_MAX_LENGTH_PER_KEY;
  private static final int DEFAULT_MAX_LENGTH_PER_KEY = 64512;

  private String _rpctool = System.getProperty("em4j.cgc.rpctool", RPCTOOL);

  protected final String key;
  private int rpcCmdLength;

  static {
    String size = System.getProperty("com.springsource.em4j.option.maxKeySize");
    int keySize = DEFAULT_MAX_LENGTH_PER_KEY;
    // A value that does not parse ends the whole JVM with status 1 during class initialisation; an
    // absent property keeps the default.
    if (size != null) try {
      keySize = Integer.valueOf(size);
    }
    catch (NumberFormatException e) {
      System.err.println("Invalid number specified as value of property com.springsource.em4j.option.maxKeySize");
      System.exit(1);
    }
    RPCTOOL_MAX_LENGTH_PER_KEY = keySize;
  }

  public GuestInfoPublisher(String key)
  {
    this.key = PREFIX + key;
    // Counts the fixed part of the set command so push can subtract it from
    // RPCTOOL_MAX_LENGTH_PER_KEY; it depends on the tool path length.
    rpcCmdLength = (_rpctool.length() + " \"info-set " + key + " \"").length();
  }

  public GuestInfoPublisher()
  {
    this("");
  }

  @Override
  public String toString()
  {
    return "GuestInfo storage on key \"" + key + "\"";
  }

  /**
   * Set command for fetch/push of guest info. This command needs to be setuid-root.
   *
   * @param value
   *          Command for fetch/push of guest info; this command should have setuid-root.
   */
  public void setGuestInfoCommand(String value)
  {
    _rpctool = value;
    // Recomputed because the overhead depends on the tool path length; skipping this would leave
    // push using the old limit.
    rpcCmdLength = (_rpctool.length() + " \"info-set " + key + " \"").length();
  }

  /**
   * Pull string from guest information.
   *
   * @return String retrieved from guest information.
   */
  @Override
  public String pull() throws IOException
  {
    String[] command = { _rpctool, "info-get " + key };
    UtilityProcess process = UtilityProcess.seteidExec(command);
    String stdout = process.getStdOut();
    // Drops one trailing character when the output ends with the line separator; a null output is
    // returned unchanged.
    if (stdout != null && stdout.endsWith(System.getProperty("line.separator"))) {
      stdout = stdout.substring(0, stdout.length() - 1);
    }
    return stdout;
  }

  /**
   * Push string to guest information.
   *
   * @param val
   *          String to be pushed to guest information.
   * @throws IOException
   *           I/O errors encountered in writing data to guest info
   */
  @Override
  public void push(String val) throws IOException
  {
    logger.fine("Storing string of length " + val.length() + " to " + key);

    // The value must be strictly shorter than what remains after the command overhead. With the
    // default 64512 and an overhead of 60, the longest value allowed is 64451 characters.
    int maxKeyLength = RPCTOOL_MAX_LENGTH_PER_KEY - rpcCmdLength;
    if (val.length() >= maxKeyLength) {
      throw new GuestInfoKeyValueOverflow(val.length(), maxKeyLength);
    }
    String[] command = { _rpctool, "info-set " + key + " " + val };
    UtilityProcess process = UtilityProcess.seteidExec(command);
    int exitValue = -1;
    // Retry until the exit value is obtained without interruption.
    while (true) {
      try {
        exitValue = process.exitValue();
      }
      catch (InterruptedException e) {
        continue;
      }
      if (exitValue != 0) {
        throw new IOException("Failed storing " + val.length() + " characters to " + key + ":\n" + process.getStdErr());
      }
      return;
    }
  }

  /**
   * Clear stored data. {} is the legal null JSON record.
   *
   * @throws IOException
   *           I/O errors encountered in writing data to guest info
   */
  @Override
  public void clear() throws IOException
  {
    String[] command = { _rpctool, "info-set " + key + " " + "{}" };
    // Overwrites the key with "{}" rather than removing it; the process is started without waiting
    // for it or reading its exit status.
    Runtime.getRuntime().exec(command);
  }
}
