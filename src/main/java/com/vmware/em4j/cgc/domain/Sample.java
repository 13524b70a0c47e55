package com.vmware.em4j.cgc.domain;

/**
 * A set of measurements taken at one time, in seconds since the epoch
 */
public abstract class Sample {
	public abstract long getTimestamp();

	public abstract void setTimestamp(long timestamp);

	/**
	 * @return whether the other sample holds the same measurements as this
	 * one, whatever its timestamp
	 */
	protected abstract boolean sameData(Sample other);

	/**
	 * Compare the contents of two samples
	 * 
	 * @return 0 when the timestamp and the data are identical, -1 when only
	 * the timestamps differ, 1 when the data differ
	 */
	public int compareTo(Sample other) {
		if (!sameData(other)) {
			return 1;
		}
		return (getTimestamp() == other.getTimestamp()) ? 0 : -1;
	}
}
