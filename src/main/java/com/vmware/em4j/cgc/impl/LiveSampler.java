package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.GuestCollector;
import com.vmware.em4j.cgc.SampleData;
import com.vmware.em4j.cgc.Sampler;
import com.vmware.em4j.cgc.domain.Em4jInfo;
import com.vmware.em4j.cgc.domain.HeapInfo;
import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.RegularSample.Field;
import com.vmware.em4j.cgc.util.GuestLib;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarLoader;

/**
 * Builds one RegularSample by summing heap data over all Java processes except the collector
 * itself, together with system memory, balloon and paging figures.
 */
public class LiveSampler implements Sampler
{
  GuestLib lib = new GuestLib();

  private long lastSampleTime = 0L;
  private long lastSwapCount = 0L;
  private boolean timeskew = false;

  private final SigarHelper sigarHelper;
  private final JavaProcessInfoCollector collector;

  private final Logger logger = Logger.getLogger(getClass().getName());

  /**
   * High watermark of committed plus swapped heap for each process tracked in the last sample.
   * A process keeps its watermark only while its pid still runs the same main class (see cmds).
   */
  TreeMap<Long, Long> watermarks = new TreeMap<Long, Long>();

  TreeMap<Long, String> cmds = new TreeMap<Long, String>();

  public LiveSampler(SigarHelper sigarHelper, JavaProcessInfoCollector collector)
  {
    this.sigarHelper = sigarHelper;
    this.collector = collector;
  }

  @Override
  public SampleData takeSample()
  {
    // A pid of 0 means every Java process is sampled.
    return internalSample(0L, true);
  }

  @Override
  public SampleData takeSample(long pid)
  {
    return internalSample(pid, true);
  }

  private SampleData internalSample(long targetPid, boolean update)
  {
    RegularSample sample = new RegularSample();
    final SampleData sampleData = new SampleData(sample);

    long maxHeapBytes = 0;
    long committedBytes = 0;
    long balloonKb = 0;
    long actualBytes = -1;
    long actualBytes2 = -1;
    long otherBytes = -1;
    long swappedBytes = 0;
    long swapCount = 0;

    long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;

    // Timestamps are in whole seconds. A sample that does not move past the last recorded one is
    // discarded as null, and the warning is logged once per skew episode.
    if (update && lastSampleTime != 0 && timestamp <= lastSampleTime) {

      if (!timeskew) {
        logger.warning("Negative time skew detected. Discarding data until current time passes last sample time");
        timeskew = true;
      }
      return null;
    }
    timeskew = false;

    // A running JVM's committed memory may over-report as it runs GC or at other times.
    // In any case, a change in actual used at the system level should be due *only* to
    // a change in committed memory. So we read actual used before and after collecting,
    // retry while the two readings differ by more than 5%, and then average them.

    // Give ourselves a few tries, but give up when we get results that agree...
    int retries = 3;
    do {
      maxHeapBytes = 0;
      committedBytes = 0;
      balloonKb = 0;
      actualBytes = -1;
      actualBytes2 = -1;
      otherBytes = 0;
      swappedBytes = 0;
      swapCount = 0;

      sampleData.processes.clear();
      try {
        actualBytes = sigarHelper.getSigar().getMem().getActualUsed();
      }
      catch (SigarException e) {
        GuestCollector.publishMessage("E", 2, "Unable to get committed memory for system");
        actualBytes = -1;
      }

      swapCount = sigarHelper.collectSwapInfo().getSwapPagesOutTotal();

      Set<Long> pids = sigarHelper.getJavaPidsExceptClass(GuestCollector.class);
      // The target pid narrows the set only when it is a running Java pid; otherwise all Java pids
      // are sampled.
      if (targetPid != 0 && pids.contains(targetPid)) {
        pids = new TreeSet<Long>();
        pids.add(targetPid);
      }

      TreeMap<Long, Long> mark = new TreeMap<Long, Long>();
      TreeMap<Long, String> commands = new TreeMap<Long, String>();

      // collect the data for these java applications
      for (long pid : pids) {
        JavaProcessInternal jp = collector.collect(pid, !SigarLoader.IS_LINUX);
        sampleData.addProcess(jp);
        Em4jInfo info = jp.getEm4jInfo();
        if (info != null) {
          sampleData.updateAgentMinimumVersion(info.getAgentVersion());
          sampleData.updateUIMinimumVersion(info.getMinimumUIVersion());
          sampleData.updateCGCMinimumVersion(info.getMinimumCGCVersion());
        }
        sampleData.addMessage(jp.retrieveMessages());

        HeapInfo hi = jp.getHeapInfo();
        if (hi != null) {
          long committed = hi.getCommitted();
          long swapped = hi.getSwapped();
          // Processes reporting neither committed nor swapped heap add nothing to the totals, but
          // still get a watermark.
          if (committed > 0 || swapped > 0) {
            maxHeapBytes += hi.getMax();
            committedBytes += committed;
            swappedBytes += swapped;
          }
          Long l = watermarks.get(pid);
          long highWatermark = committed + swapped;
          // Only increase the watermark if the pid hosts the (still running) process with the same command
          if (l != null) {
            String cmd = cmds.get(pid);
            String main = jp.getMainClassName();
            if (main != null && main.equals(cmd) && l > highWatermark) {
              highWatermark = l;
            }
          }
          hi.setHighWatermark(highWatermark);
          mark.put(pid, highWatermark);
          commands.put(pid, jp.getMainClassName());
        }
      }

      // Record high watermark for each tracked process
      watermarks = mark;
      cmds = commands;

      balloonKb = lib.getMemBallooned();
      try {
        actualBytes2 = sigarHelper.getSigar().getMem().getActualUsed();
      }
      catch (SigarException e) {
        GuestCollector.publishMessage("E", 2, "Unabled to get committed memory for system");
        actualBytes2 = -1;
      }

      retries--;
    } while ((float) (actualBytes - actualBytes2) / actualBytes > 0.05f && retries > 0);

    // Use an average when both readings are valid.
    if (actualBytes != -1 && actualBytes2 != -1) {
      actualBytes = (actualBytes + actualBytes2) / 2;
    }
    else {
      // If one reading is -1, this yields the other reading.
      actualBytes = actualBytes + actualBytes2 + 1;
    }

    // should never be negative
    otherBytes = actualBytes - committedBytes;

    // Byte totals are rounded up to whole MiB, so 1 byte gives 1 and 1048577 bytes give 2.
    sample.putData(Field.MAXHEAP, (int) ((maxHeapBytes + 1048576 - 1) / 1048576));
    sample.putData(Field.COMMITTED, (int) ((committedBytes + 1048576 - 1) / 1048576));
    sample.putData(Field.BALLOON, balloonKb);
    sample.putData(Field.OTHER, (int) ((otherBytes + 1048576 - 1) / 1048576));
    sample.putData(Field.ACTUAL, (int) ((actualBytes + 1048576 - 1) / 1048576));
    sample.putData(Field.SWAPPED_HEAP, (int) ((swappedBytes + 1048576 - 1) / 1048576));

    if (update) {
      // Report paging as a per-second rate (rounded up) since the previous sample
      if (lastSampleTime != 0L) {
        long diff = timestamp - lastSampleTime;
        // Makes no sense, but it's better not to divide by zero or a negative number...
        if (diff <= 0) {
          diff = 1;
        }
        // The page-out count since the last sample is rounded up to a per-second rate. Example:
        // 250 pages over 60 s gives 5.
        int rate = (int) ((swapCount - lastSwapCount + diff - 1) / diff);
        sample.putData(Field.PAGING, rate);
      }
      else {
        sample.putData(Field.PAGING, 0L);
      }
      lastSampleTime = timestamp;
      lastSwapCount = swapCount;
    }

    sample.setTimestamp(timestamp);

    return sampleData;
  }

  @Override
  public SampleData peek()
  {
    // With update false there is no skew check and no paging rate, and the last-sample time and
    // swap count stay unchanged.
    return internalSample(0L, false);
  }
}
