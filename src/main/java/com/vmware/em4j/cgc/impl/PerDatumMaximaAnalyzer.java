package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.RegularSample.Field;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Scores each sample by the largest weighted second derivative of its fields over time; the scores
 * decide which samples are dropped, kept or merged. analyze() must run again after the samples
 * list changes.
 */
public class PerDatumMaximaAnalyzer implements CatalogueAnalyzer
{

  // Weight per field, indexed by field ordinal
  private final float[] fieldWeights = { 1.0f,
      10.0f,
          1.0f,
          1.0f,
          5.0f,
          50.0f,
          1.0f,
          1.0f,
  };

  private final List<SampleAnalysis> analysesTimeOrdered;
  private final List<SampleAnalysis> analysesWeightOrdered;

  private final LinkedList<RegularSample> samples;

  private class WeightedComparator implements Comparator<SampleAnalysis>
  {
    @Override
    public int compare(SampleAnalysis arg0, SampleAnalysis arg1)
    {
      // The int cast truncates, so differences below 1 fall through to the exact float comparison
      // below.
      int diff = (int) (arg0.weightedMax - arg1.weightedMax);
      if (diff != 0) {
        return diff;
      }
      if (arg0.weightedMax < arg1.weightedMax) {
        return -1;
      }
      else if (arg0.weightedMax > arg1.weightedMax) {
        return 1;
      }
      else {
        return 0;
      }
    }
  }

  private class TimeComparator implements Comparator<SampleAnalysis>
  {
    @Override
    public int compare(SampleAnalysis arg0, SampleAnalysis arg1)
    {
      return (int) (arg0.sample.getTimestamp() - arg1.sample.getTimestamp());
    }
  }

  public PerDatumMaximaAnalyzer(LinkedList<RegularSample> samples)
  {
    this.samples = samples;

    analysesTimeOrdered = new LinkedList<SampleAnalysis>();
    analysesWeightOrdered = new LinkedList<SampleAnalysis>();
  }

  private void clear()
  {
    analysesTimeOrdered.clear();
    analysesWeightOrdered.clear();
  }

  private void add(SampleAnalysis a)
  {
    analysesTimeOrdered.add(a);
    analysesWeightOrdered.add(a);
  }

  @Override
  public void analyze()
  {
    clear();
    if (samples.size() > 0) {
      RegularSample a, b, c;
      a = null;
      b = null;
      // A sliding window a, b, c makes every sample the middle b exactly once. The first sample
      // gets a null a and the last a null c, so a single sample still gets one analysis.
      c = samples.get(0);
      for (int i = 1; i < samples.size(); i++) {
        a = b;
        b = c;
        c = samples.get(i);
        add(new SampleAnalysis(a, b, c));
      }
      add(new SampleAnalysis(b, c, null));

      Collections.sort(analysesTimeOrdered, new TimeComparator());
      Collections.sort(analysesWeightOrdered, new WeightedComparator());
    }
  }

  @Override
  public List<RegularSample> winnowed(int targetSize)
  {
    // Nothing is winnowed when the target is not smaller than the catalogue.
    if (targetSize >= samples.size()) {
      return new LinkedList<RegularSample>();
    }

    LinkedList<RegularSample> winnowed = new LinkedList<RegularSample>();
    // The threshold is the (targetSize+1)-th largest weight. Example: with 10 analyses and a
    // target of 4 it is index 5 of the ascending list, so everything at or below it is winnowed,
    // including ties.
    float threshold = analysesWeightOrdered.get(analysesWeightOrdered.size() - targetSize - 1).weightedMax;
    for (SampleAnalysis a : analysesTimeOrdered) {
      if (a.weightedMax <= threshold) {
        winnowed.add(a.sample);
      }
    }
    return winnowed;
  }

  @Override
  public List<RegularSample> survivors(int targetSize)
  {
    // Never return more than the original number of samples.
    if (targetSize >= samples.size()) {
      return Collections.unmodifiableList(samples);
    }

    // Return at least two samples always
    if (targetSize >= analysesWeightOrdered.size()) {
      // Keeps the threshold index at least 0. Because both endpoints weigh Float.MAX_VALUE, they
      // stay above any other threshold.
      targetSize = analysesWeightOrdered.size() - 1;
    }

    LinkedList<RegularSample> survivors = new LinkedList<RegularSample>();
    float threshold = analysesWeightOrdered.get(analysesWeightOrdered.size() - targetSize - 1).weightedMax;

    // Keep the samples weighted above the threshold, in time order
    for (SampleAnalysis a : analysesTimeOrdered) {
      // The strict comparison means ties at the threshold can leave fewer than targetSize
      // survivors.
      if (a.weightedMax > threshold) {
        survivors.add(a.sample);
      }
    }
    return survivors;
  }

  @Override
  public List<RegularSample> smoothed(int targetSize)
  {
    // Never return more than the original number of samples.
    if (targetSize >= samples.size()) {
      return Collections.unmodifiableList(samples);
    }

    // Return at least two samples always
    if (targetSize >= analysesWeightOrdered.size()) {
      targetSize = analysesWeightOrdered.size() - 1;
    }

    LinkedList<RegularSample> smoothed = new LinkedList<RegularSample>();
    float threshold = analysesWeightOrdered.get(analysesWeightOrdered.size() - targetSize - 1).weightedMax;

    RegularSample previousSurvivor = null;
    RegularSample winnowedLegacy = null;
    // Iterate over null or one winnowed sample and the surviving samples in time order
    // Somehow we should make sure that paging activity is preserved when samples are removed.
    for (SampleAnalysis a : analysesTimeOrdered) {
      if (a.weightedMax > threshold) {
        // This is survivor and gets added to the output
        previousSurvivor = new RegularSample(a.sample);
        // Winnowed samples since the previous survivor are folded into this one field by field as
        // maxima, excluding the timestamp, so their peaks, paging included, are not lost.
        if (winnowedLegacy != null) {
          long[] pdata = previousSurvivor.getData();
          long[] wdata = winnowedLegacy.getData();
          for (int i = 0; i < Field.values().length; ++i) {
            if (i != Field.TIMESTAMP.ordinal()) {
              if (pdata[i] < wdata[i]) {
                pdata[i] = wdata[i];
              }
            }
          }
          winnowedLegacy = null;
        }
        smoothed.add(previousSurvivor);
      }
      else {
        // This sample is winnowed but should be folded into the immediate previous
        // survivor if it exists or the first legacy sample if no survivor preceeds
        // this sample
        long[] pdata = null;
        long[] wdata = null;
        long[] data = a.sample.getData();
        if (previousSurvivor != null) {
          pdata = previousSurvivor.getData();
        }
        // Each winnowed sample also raises the previous survivor, so a sample between two
        // survivors lifts both of its neighbours.
        if (winnowedLegacy == null) {
          winnowedLegacy = new RegularSample(a.sample);
        }
        wdata = winnowedLegacy.getData();
        for (int i = 0; i < Field.values().length; ++i) {
          if (i != Field.TIMESTAMP.ordinal()) {
            if (pdata != null) {
              if (pdata[i] < data[i]) {
                pdata[i] = data[i];
              }
            }
            if (wdata[i] < data[i]) {
              wdata[i] = data[i];
            }
          }
        }
        if (previousSurvivor != null) {
          previousSurvivor.setData(pdata);
        }
        winnowedLegacy.setData(wdata);
      }
    }
    return smoothed;
  }

  class SampleAnalysis implements Comparable<SampleAnalysis>
  {
    public RegularSample sample;
    public float[] d2xdy2;
    public float weightedMax;
    public Field significant;

    public SampleAnalysis(RegularSample a, RegularSample b, RegularSample c)
    {
      this.d2xdy2 = new float[Field.values().length];
      this.weightedMax = 0.0f;
      this.significant = Field.TIMESTAMP; // "None"
      int timestamp = Field.TIMESTAMP.ordinal();

      sample = b;

      // Can't compute end point second derivatives, so just set their weight to max.
      if (c == null || a == null) {
        // Endpoints get the largest weight so they always rank highest and survive.
        this.weightedMax = Float.MAX_VALUE;
        return;
      }

      long[] aData = a.getData();
      long[] bData = b.getData();
      long[] cData = c.getData();
      for (final Field field : Field.values()) {
        int i = field.ordinal();
        // Approximate the second derivative at b by the difference of the slopes
        // a->b and b->c:
        // abDx = (b_i - a_i) / (b_t - a_t)
        // bcDx = (c_i - b_i) / (c_t - b_t)

        float abDx = ((float) (bData[i] - aData[i])) / (bData[timestamp] - aData[timestamp]);
        float bcDx = ((float) (cData[i] - bData[i])) / (cData[timestamp] - bData[timestamp]);

        // The duration is the span from a to c, which weights the derivative by how much of the
        // catalogue this sample covers.
        calculateWeight(field, bcDx - abDx, cData[timestamp] - aData[timestamp]);
      }
    }

    public void calculateWeight(final Field field, final float secondDerivative, final long duration)
    {
      d2xdy2[field.ordinal()] = secondDerivative;

      // Percentage of the whole catalogue's time span covered by this sample,
      // floored so that very short spans still count
      float percentOfCatalogue = duration * 100.0F / (samples.getLast().getTimestamp() - samples.getFirst().getTimestamp());
      float lowerLimit = .001F;
      if (percentOfCatalogue < lowerLimit) {
        percentOfCatalogue = lowerLimit;
      }

      // Take the absolute value as a balloon grow can be just as big a refinement as a balloon shrink.
      float weightedValue = Math.abs(secondDerivative * fieldWeights[field.ordinal()] * percentOfCatalogue);

      if (weightedValue >= weightedMax) {
        // If this is better than what we've found so far, reset to this.
        weightedMax = weightedValue;
        significant = field;
      }
      else if (significant == field) {
        // If the weight value for this field is the one we're tracking and the new value
        // is less, then it may be that there is another better value that is dominant over
        // all fields (up to the current value). So re-check all.
        for (int i = 0; i < Field.values().length; i++) {
          if (i != Field.TIMESTAMP.ordinal()) {
            weightedValue = d2xdy2[i] * fieldWeights[i];
            if (weightedValue > weightedMax) {
              weightedMax = weightedValue;
              significant = field;
            }
          }
        }
      }
    }

    @Override
    public int compareTo(SampleAnalysis analysis)
    {
      // Same truncating weight comparison as WeightedComparator, but ties are broken by timestamp.
      int val = (int) (weightedMax - analysis.weightedMax);
      if (val == 0) {
        return (int) (this.sample.getTimestamp() - analysis.sample.getTimestamp());
      }
      return val;
    }
  }
}
