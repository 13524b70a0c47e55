package com.vmware.em4j.cgc.domain;

/**
 * Heap of one Java process, in bytes
 */
public class HeapInfo {
	private long committed;
	private long max;
	private long swapped;
	private long highWatermark;

	public long getCommitted() {
		return committed;
	}

	public void setCommitted(long committed) {
		this.committed = committed;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}

	/**
	 * @return the part of the heap which is swapped out
	 */
	public long getSwapped() {
		return swapped;
	}

	public void setSwapped(long swapped) {
		this.swapped = swapped;
	}

	/**
	 * @return the highest committed plus swapped heap seen for the process
	 */
	public long getHighWatermark() {
		return highWatermark;
	}

	public void setHighWatermark(long highWatermark) {
		this.highWatermark = highWatermark;
	}
}
