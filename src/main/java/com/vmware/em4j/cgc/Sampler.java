package com.vmware.em4j.cgc;

/**
 * Abstraction of the sample gathering and retrieval part
 */
public interface Sampler  {
	/**
	 * Takes a new sample. Retrieving a new sample completes immediately.
	 * 
	 * @return the newest sample available at the time of invocation.
	 */
	public SampleData takeSample();
	
	/**
	 * Takes a new sample. If an existing sample is not available, waits for up
	 * to `timeout' seconds for a new sample to arrive. If no sample has been
	 * acquired in timeout seconds, returns null.
	 * 
	 * This method is functionally only usefully using a timeout of at least the
	 * sampler's sampling interval.
	 * 
	 * @return the newest sample available at the time of invocation.
	 * @param timeout Number of seconds to wait for a new sample
	 */
	public SampleData takeSample(long timeout);
	
	/**
	 * Get the latest sample available from the sampler, if available. This
	 * method is similar to `takeSample()', but does not wait for a failed
	 * invocation. It is useful for getting the last sample without any
	 * processing.
	 * 
	 * If a sample is available, it is returned, otherwise null is returned
	 * 
	 * @return the latest sample from the sampler, or null if no sample is 
	 * available
	 */
	public SampleData peek();
}
