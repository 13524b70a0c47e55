package com.vmware.em4j.cgc.domain;

import java.util.Arrays;

/**
 * A sample taken outside the regular schedule, such as on an event
 */
public class IrregularSample extends Sample {
	private long timestamp;
	private long[] data;

	public IrregularSample(long timestamp, long[] data) {
		this.timestamp = timestamp;
		this.data = data;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	protected boolean sameData(Sample other) {
		return (other instanceof IrregularSample)
				&& Arrays.equals(data, ((IrregularSample) other).data);
	}
}
