package com.vmware.em4j.cgc.domain;

/**
 * A sample taken on the regular schedule. Its values, the timestamp among
 * them, are kept in one array indexed by the ordinal of each Field.
 */
public class RegularSample extends Sample {
	public enum Field {
		TIMESTAMP, COMMITTED, MAXHEAP, OTHER, BALLOON, PAGING, ACTUAL, SWAPPED_HEAP
	}

	private long[] data = new long[Field.values().length];

	public RegularSample() {
	}

	public RegularSample(RegularSample sample) {
		this.data = sample.data.clone();
	}

	/**
	 * @return the values of this sample, not a copy
	 */
	public long[] getData() {
		return data;
	}

	/**
	 * Replace the values of this sample with a copy of the given ones
	 */
	public void setData(long[] data) {
		this.data = data.clone();
	}

	public void putData(Field field, long value) {
		data[field.ordinal()] = value;
	}

	@Override
	public long getTimestamp() {
		return data[Field.TIMESTAMP.ordinal()];
	}

	@Override
	public void setTimestamp(long timestamp) {
		data[Field.TIMESTAMP.ordinal()] = timestamp;
	}

	@Override
	protected boolean sameData(Sample other) {
		if (!(other instanceof RegularSample)) {
			return false;
		}
		long[] theirs = ((RegularSample) other).data;
		for (Field field : Field.values()) {
			if (field != Field.TIMESTAMP && data[field.ordinal()] != theirs[field.ordinal()]) {
				return false;
			}
		}
		return true;
	}
}
