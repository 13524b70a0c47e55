/*
 * Scores each sample by how sharply its fields change slope around it, then picks which samples to
 * keep when a list must shrink. analyze builds one SampleAnalysis per sample from its neighbours
 * and sorts the same objects twice, by time and by weight; it must run before winnowed, survivors
 * or smoothed, which read those lists. The three reducers share one threshold taken from the
 * weight order and one walk in time order that also keeps any sample too far after the last kept
 * one. smoothed also folds the data of dropped samples into their kept neighbours through
 * conflateSamples.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.RegularSample.Field;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Use coupled datums of surrounding entries to winnow out redundant samples
 */
public class CoupledDatumAnalyzer implements CatalogueAnalyzer {
	// Weight per field, indexed by field ordinal
	private final float[] fieldWeights = new float[] {
			1f,
			10f,
			1f,
			1f,
			5f,
			50f,
			1f,
			1f
	};
	/**
	 * Both lists hold the same SampleAnalysis objects, one sorted by timestamp and one ascending
	 * by weight.
	 */
	private final List<SampleAnalysis> analysesTimeOrdered;
	private final List<SampleAnalysis> analysesWeightOrdered;
	/**
	 * Used twice: to cut the target size by 5% and as the widest gap, as a fraction of the total
	 * duration, allowed between kept samples.
	 */
	private final static float keyFramePercentage = .05f;
	/**
	 * The caller's list, held by reference, not copied.
	 */
	private final LinkedList<RegularSample> samples;

	private class WeightedComparator extends TimeComparator {
		@Override
		public int compare(SampleAnalysis arg0, SampleAnalysis arg1) {
			// Orders by compareTo, so the lowest-weighted entries come first.
			return arg0.compareTo(arg1);
		}        
	}

	private class TimeComparator implements Comparator<SampleAnalysis> {
		@Override
		public int compare(SampleAnalysis arg0, SampleAnalysis arg1) {
			// The long difference is cast to int, so only its sign is meant to matter.
			return (int)(arg0.sample.getTimestamp() - arg1.sample.getTimestamp());
		}
	}

	class SampleAnalysis implements Comparable<SampleAnalysis> {
		public RegularSample sample;
		public float [] d2xdy2 = new float[Field.values().length];
		public float weightedMax = 0f;
		public float weightBias = 0f;
		public Field significant = Field.TIMESTAMP;

		/**
		 * With timestamps 0, 10, 20 and a field going 0, 50, 50, the slopes are 5 and 0, so -5 is
		 * passed with a span of 20; the first and last samples get Float.MAX_VALUE instead so they
		 * are never below the threshold.
		 */
		public SampleAnalysis(RegularSample before, RegularSample current,
				RegularSample after) {
			final int timestamp = Field.TIMESTAMP.ordinal();
			this.sample = current;
			if ((after == null) || (before == null)) {
				// Infinitive weight means never remove
				this.weightedMax = Float.MAX_VALUE;
			} else {
				long[] aData = before.getData();
				long[] bData = current.getData();
				long[] cData = after.getData();

				for (Field field : Field.values()) {
					int i = field.ordinal();

					float abDx = (float) (bData[i] - aData[i])/
							(bData[timestamp]-aData[timestamp]);
					float bcDx = (float) (cData[i] - bData[i])/
							(cData[timestamp]-bData[timestamp]);
					calculateWeight(field,
							(bcDx - abDx),
							(cData[timestamp] - aData[timestamp]));
				}
			}
		}

		/**
		 * Get the weight biased by weightBias
		 */
		public float getWeight() {
			// The bias is a tiny step; added to Float.MAX_VALUE it rounds back to Float.MAX_VALUE,
			// so endpoints stay at the top.
			float biased = this.weightedMax + this.weightBias;
			if ((biased < 0f) && 
					(this.weightedMax > 0f) &&
					(this.weightBias > 0f)) {
				biased = Float.MAX_VALUE;
			}
			return biased;
		}

		public void calculateWeight(Field field,
				float secondDerivative,
				long duration) {

			this.d2xdy2[field.ordinal()] = secondDerivative;
			// The value is the share of the whole catalogue, in percent, that the span from
			// neighbour to neighbour covers, floored at 0.001 so a tiny span does not zero the
			// weight.
			float percentOfCatalogue = 
					(duration * 100f)
					/ (getDuration());
			final float lowerLimit = 0.001f;
			if (percentOfCatalogue < lowerLimit) {
				percentOfCatalogue = lowerLimit;
			}

			// With a second derivative of -5, a field weight of 10 and a span of 20 out of 100,
			// the weighted value is 5 × 10 × 20 = 1000.
			float weightedValue = Math.abs(secondDerivative * 
					CoupledDatumAnalyzer.this.fieldWeights[field.ordinal()]
							* percentOfCatalogue);		        
			if (weightedValue >= this.weightedMax) {
				this.weightedMax = weightedValue;
				this.significant = field;
			} else if (this.significant == field) {
				// The previously dominant field dropped, recompute the maximum
				this.weightedMax = 0;
				// The rescan skips the timestamp column and uses the current field's
				// percentOfCatalogue for every stored derivative.
				for (int i = 0; i < Field.values().length; i++) {
					if (i == Field.TIMESTAMP.ordinal()) {
						continue;
					}
					weightedValue = 
							Math.abs(this.d2xdy2[i] * 
									CoupledDatumAnalyzer.this.fieldWeights[i] *
									percentOfCatalogue);
					if (weightedValue > this.weightedMax) {
						this.weightedMax = weightedValue;
						this.significant = field;
					}
				}
			}
		}

		public int compareTo(SampleAnalysis analysis) {
			// Equal weights fall back to time order; otherwise the ±1 keeps small gaps from
			// truncating to 0, e.g. 0.3 + 1 casts to 1.
			if (this.weightedMax == analysis.weightedMax) {
				return (int) (this.sample.getTimestamp() - analysis.sample.getTimestamp());
			} else if (this.weightedMax > analysis.weightedMax) {
				return (int) (this.weightedMax - analysis.weightedMax + 1f);
			} else { 
				return (int) (this.weightedMax - analysis.weightedMax - 1f);
			}
		}
	}

	public CoupledDatumAnalyzer(LinkedList<RegularSample> samples) {
		this.samples = samples;
		this.analysesTimeOrdered = new LinkedList<>();
		this.analysesWeightOrdered = new LinkedList<>();
	}

	private void clear() {
		this.analysesTimeOrdered.clear();
		this.analysesWeightOrdered.clear();
	}

	private void add(SampleAnalysis analysis) {
		this.analysesTimeOrdered.add(analysis);
		this.analysesWeightOrdered.add(analysis);
	}

	@Override
	public void analyze() {
		clear();
		// With one sample the loop does not run, and the single entry gets null on both sides, so
		// it is an endpoint.
		if (this.samples.size() > 0) {
			RegularSample prev = null;
			RegularSample current = null;
			RegularSample next = this.samples.get(0);
			for (int i = 1; i < samples.size(); i++) {
				prev = current;
				current = next;
				next = this.samples.get(i);
				add(new SampleAnalysis(prev, current, next));
			}
			// The last sample has no successor, so it is added as an endpoint
			add(new SampleAnalysis(current, next, null));

			// Sort the entries by time for winnowing and smoothing process
			Collections.sort(this.analysesTimeOrdered, new TimeComparator());

			// Sort the entries for weight so first entries to remove are at the
			// head of List
			Collections.sort(this.analysesWeightOrdered, new WeightedComparator());
			// Biases follow the weight order, so the lowest-weighted entry gets 0.
			ensureWeightSpread();
		}
	}

	public long getDuration() {
		// Throws on an empty list, but analyze only builds analyses when samples exist.
		return (this.samples.getLast().getTimestamp()
				- this.samples.getFirst().getTimestamp());
	}

	private boolean survives(SampleAnalysis subject, float threshold, RegularSample previousSurvivor) {
		// The first walked entry always survives; because | binds tighter than ||, a null
		// previousSurvivor ends the test before the gap check reads it. A gap over 5% of the
		// duration, e.g. over 50 when it is 1000, forces a keep.
		return ((previousSurvivor == null) |
				(subject.getWeight() > threshold) ||
				((subject.sample.getTimestamp() - previousSurvivor.getTimestamp())>
				(getDuration() * keyFramePercentage))
				);
	}

	@Override
	public List<RegularSample> winnowed(int targetSize) {
		// A target at least the current size means nothing is dropped.
		if (targetSize >= this.samples.size()) {
			// Nothing needs to be discarded
			return new LinkedList<RegularSample>();
		}
		targetSize = (int) (targetSize * (1.0 - keyFramePercentage));
		if (targetSize >= this.analysesWeightOrdered.size()) {
			targetSize = this.analysesWeightOrdered.size() - 1;
		}
		LinkedList<RegularSample> winnowed = new LinkedList<>();
		// With 100 samples and a target of 80, the target becomes 76 and the threshold is the
		// biased weight at index 100 − 76 − 1 = 23 in weight order, leaving 76 entries after it.
		float threshold = this.analysesWeightOrdered.get(
				this.analysesWeightOrdered.size()-targetSize-1).getWeight();

		RegularSample previousSurvivor = null;
		// The gap rule can keep entries below the threshold, so more than the target may survive.
		for (SampleAnalysis analysis : this.analysesTimeOrdered) {
			if (survives(analysis, threshold, previousSurvivor)) {
				previousSurvivor = analysis.sample;
			} else {
				winnowed.add(analysis.sample);
			}
		}
		return winnowed;
	}

	@Override
	public List<RegularSample> survivors(int targetSize) {
		if (targetSize >= this.samples.size()) {
			// No reduction is needed, so a read-only view of the caller's list is returned.
			return Collections.unmodifiableList(this.samples);
		}
		targetSize = (int) (targetSize * (1.0 - keyFramePercentage));
		if (targetSize >= this.analysesWeightOrdered.size()) {
			targetSize = this.analysesWeightOrdered.size() - 1;
		}
		LinkedList<RegularSample> survivors = new LinkedList<>();
		float threshold = this.analysesWeightOrdered.get(
				this.analysesWeightOrdered.size()-targetSize-1).getWeight();

		RegularSample previousSurvivor = null;
		for (SampleAnalysis analysis : this.analysesTimeOrdered) {
			if (survives(analysis, threshold, previousSurvivor)) {
				previousSurvivor = analysis.sample;
				survivors.add(previousSurvivor);
			}
		}
		return survivors;
	}


	@Override
	public List<RegularSample> smoothed(int targetSize) {
		if (targetSize >= this.samples.size()) {
			return Collections.unmodifiableList(this.samples);
		}
		targetSize = (int) (targetSize * (1.0 - keyFramePercentage));

		if (targetSize >= this.analysesWeightOrdered.size()) {
			targetSize = this.analysesWeightOrdered.size() - 1;
		}
		LinkedList<RegularSample> smoothed = new LinkedList<>();
		float threshold = this.analysesWeightOrdered.get(this.analysesWeightOrdered.size()
				-targetSize-1).getWeight();

		RegularSample s;
		RegularSample previousSurvivor = null;
		RegularSample winnowedLegacy = null;

		// Dropped samples collect into winnowedLegacy; when the next survivor appears, that merged
		// data is folded into both the previous survivor, already in the output, and the new one.
		for (SampleAnalysis analysis : this.analysesTimeOrdered) {
			if (survives(analysis, threshold, previousSurvivor)) {
				s = new RegularSample(analysis.sample);

				// Uncover any winnowed data if forced to keep entry
				if (winnowedLegacy != null) {
					if (previousSurvivor != null) {
						conflateSamples(previousSurvivor, winnowedLegacy);
					}
					conflateSamples(s, winnowedLegacy);
					winnowedLegacy = null;
				}

				// Conflation keeps the earlier timestamp, so endpoints get their own timestamp
				// back.
				if (analysis.weightedMax == Float.MAX_VALUE) {
					// Ensure endpoints remain exact
					s.setTimestamp(analysis.sample.getTimestamp());
				}

				smoothed.add(s);
				previousSurvivor = s;
			} else {
				if (winnowedLegacy != null) {
					conflateSamples(winnowedLegacy, analysis.sample);
				} else {
					winnowedLegacy = new RegularSample(analysis.sample);
				}
			}
		}
		return smoothed;
	}

	/**
	 * Ensure no two entries in list have the same weightBias, hence no two
	 * entries have the same weight
	 */
	private void ensureWeightSpread() {
		// Each entry in weight order gets a bias one Float.MIN_NORMAL larger than the previous
		// one.
		float adjustment = 0f;
		for (SampleAnalysis analysis : this.analysesWeightOrdered) {
			analysis.weightBias = adjustment;
			adjustment += Float.MIN_NORMAL;
		}
	}

	/**
	 * Merge the sensitive data of the secondary sample into the primary sample
	 * 
	 * @param primary
	 * @param secondary
	 */
	private void conflateSamples(RegularSample primary,
			RegularSample secondary) {
		// Changes are written into the array that primary.getData() returns.
		long[] pdata = primary.getData();
		long[] sdata = secondary.getData();
		final int OTHER = RegularSample.Field.OTHER.ordinal();
		final int COMMITTED =  RegularSample.Field.COMMITTED.ordinal();
		final int MAXHEAP = RegularSample.Field.MAXHEAP.ordinal();
		final int BALLOON = RegularSample.Field.BALLOON.ordinal();


		final int PAGING = RegularSample.Field.PAGING.ordinal();
		final int ACTUAL = RegularSample.Field.ACTUAL.ordinal();
		final int SWAPPED_HEAP = RegularSample.Field.SWAPPED_HEAP.ordinal();

		// Keep the earlier of the two timestamps
		primary.setTimestamp(Math.min(primary.getTimestamp(), secondary.getTimestamp()));
		pdata[PAGING] = Math.max(sdata[PAGING], pdata[PAGING]);
		pdata[ACTUAL] = Math.max(sdata[ACTUAL], pdata[ACTUAL]);
		// Ensure allocated heap is consistent
		pdata[MAXHEAP] = Math.max(sdata[MAXHEAP], pdata[MAXHEAP]);
		// Committed and swapped heap move together from whichever side has the larger sum, e.g.
		// 100 + 0 against 60 + 50 takes 60 and 50.
		long pheap = ( pdata[COMMITTED] + pdata[SWAPPED_HEAP] );
		long sheap = ( sdata[COMMITTED] + sdata[SWAPPED_HEAP] );
		if (pheap < sheap) {
			pdata[COMMITTED] = sdata[COMMITTED];
			pdata[SWAPPED_HEAP] = sdata[SWAPPED_HEAP];
		}
		// Retain the highest balloon size
		if (sdata[BALLOON] > pdata[BALLOON]) {
			// Other is taken together with the larger balloon value.
			pdata[BALLOON] = sdata[BALLOON];
			pdata[OTHER] = sdata[OTHER];
		}
	}
}
