/*
 * Keeps a time-ordered list of regular samples for the UI, bounded by an age span and by a count.
 * addSample decides whether each incoming sample is dropped, stretches the last entry's timestamp
 * or is appended through addSampleInternal. addSampleInternal first purges entries older than the
 * allowed span and, when the list is full, has a CoupledDatumAnalyzer pick entries to drop.
 * generateConciseVersion runs the same purge and then returns the raw data arrays, either all of
 * them or a smoothed set from the analyzer.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.domain.IrregularSample;
import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.Sample;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A collection of samples to send to the UI
 */
public class Catalogue {
   private final Logger logger = Logger.getLogger(this.getClass().getName());
   protected LinkedList<RegularSample> samples;
   protected List<IrregularSample> irregularSamples;
   /**
    * A maxCapacity of zero or less turns off the count limit; a maxAge of zero turns off the age
    * purge.
    */
   private final int maxCapacity;
   private final int maxAge;

   public Catalogue(int maxCapacity, int maxAge) {
      super();
      this.maxCapacity = maxCapacity;
      this.maxAge = maxAge;
      this.samples = new LinkedList<RegularSample>();
   }

   /**
    * Add a regular sample to the catalog. The catalogue is responsible for
    * determining whether the sample should be retained, or replace the last
    * sample.
    *
    * @param sample
    */
   public void addSample(Sample sample) {
      // An empty catalogue takes the first sample without comparison.
      if (samples.size() > 0) {
         // Insanity check for new sample being newer
         Sample last = samples.get(samples.size() - 1);
         // Only three outcomes matter: 0 drops the sample, exactly -1 goes on to the second-last
         // check, and any other value appends it.
         int diff = sample.compareTo(last);
         if (diff == 0) {
            this.logger
                   .fine("Dropping sample with identical timestamp and data, time: "
                              + sample.getTimestamp());
            return;
         } else if (diff == -1) {
            Sample secondLast = null;
            // Starting at 1 means that with a single stored entry, a sample below it is appended,
            // not merged.
            int diffToSecondLast = 1;
            if (samples.size() > 1) {
               secondLast = samples.get(samples.size() - 2);
               diffToSecondLast = sample.compareTo(secondLast);
            }
            // When the sample is below both of the last two entries, no entry is added; only the
            // last entry's timestamp moves to the sample's, and its data is kept.
            if (diffToSecondLast == -1) {
               logger.finest("Stretched sample window, new range "
                              + secondLast.getTimestamp() + " to "
                              + last.getTimestamp());
               last.setTimestamp(sample.getTimestamp());
               return;
            } else if (diffToSecondLast == 1) {
               logger.finer("Closed sample window with range "
                              + last.getTimestamp() + " to "
                              + sample.getTimestamp());
               addSampleInternal(sample);
               return;
            } else {
               // A sample equal to the second-last entry is logged and dropped.
               logger.severe("Duplicate sample at n-2 (n-1 is not identical). "
                              + "Timestamp for duplicates is "
                              + sample.getTimestamp());
               return;
            }
         } else {
            logger.finer("Started new sample window at time "
                           + sample.getTimestamp());
            addSampleInternal(sample);
            return;
         }
      } else {
         logger.finer("Adding the initial sample to the catalogue");
         addSampleInternal(sample);
      }
   }

   /**
    * Discard the oldest samples while the catalogue spans more than maxAge
    */
   private void purgeExpiredData() {
      // A maxAge of zero means no age limit.
      if (this.maxAge == 0) {
         return;
      }
      // Drops the head until the span fits, e.g. timestamps 100, 150, 400 with maxAge 200: span
      // 300 drops 100, span 250 drops 150, and 400 stays alone with span 0.
      while (getAgeRange() > maxAge) {
         samples.remove();
      }
   }

   /**
    * Return the time range of the catalogue in seconds
    */
   public long getAgeRange() {
      if (samples.size() == 0) {
         return 0;
      }
      long oldest = samples.getFirst().getTimestamp();
      long newest = samples.getLast().getTimestamp();
      return (newest - oldest);
   }

   /**
    * Return the timestamp of the oldest sample in the catalogue
    */
   public long getMaxAge() {
      // This gives the oldest entry's timestamp, not a span; an empty catalogue gives 0.
      if (samples.size() == 0) {
         return 0;
      }
      return samples.get(0).getTimestamp();
   }

   private void addSampleInternal(Sample sample) {
      // The purge runs before the append, so the new sample's age is first checked on the next
      // add.
      purgeExpiredData();
      if (sample instanceof RegularSample) {
         // With maxCapacity 100 and 100 entries, the analyzer is asked to drop down to 80, and
         // removeAll deletes those entries from the list it analysed.
         if ((this.maxCapacity > 0) & (samples.size() >= maxCapacity)) {
            CatalogueAnalyzer analyser = new CoupledDatumAnalyzer(
                   this.samples);
            analyser.analyze();
            samples.removeAll(analyser.winnowed(((int) (maxCapacity * .80))));
         }
         samples.add((RegularSample) sample);
      } else if (sample instanceof IrregularSample) {
         // Irregular samples are logged and dropped; a Sample of any other type is ignored without
         // a log.
         logger.severe("Dropped irregular sample due to partially implemented catalogue");
      }
   }

   /**
    * Wipe the current catalogue
    */
   public void clear() {
      this.samples.clear();
   }

   public ConciseCatalogue generateConciseVersion(int numEntries) {
      purgeExpiredData();
      ConciseCatalogue abridged = new ConciseCatalogue();
      ArrayList<long[]> raw = new ArrayList<long[]>(this.samples.size());

      // A numEntries of 0 returns every entry's data unchanged.
      if (numEntries == 0) {
         for (RegularSample s : this.samples) {
            raw.add(s.getData());
         }
      } else {
         CatalogueAnalyzer analyser = new CoupledDatumAnalyzer(this.samples);
         analyser.analyze();
         // The analyzer returns the stored entries themselves when numEntries is at least the
         // size, and new merged samples otherwise.
         List<RegularSample> smoothed = analyser.smoothed(numEntries);
         for (RegularSample s : smoothed) {
            raw.add(s.getData());
         }
      }
      abridged.setSamples(raw);

      return abridged;
   }

   public int size() {
      return samples.size();
   }

   public RegularSample getLastSample() {
      if (samples.size() > 0) {
         return samples.getLast();
      } else {
         return null;
      }
   }
}
