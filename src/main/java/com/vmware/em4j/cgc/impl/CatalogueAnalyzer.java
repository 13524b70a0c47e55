package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.domain.RegularSample;

import java.util.List;

/**
 * Chooses which catalogue samples to keep or drop. analyze must run first, because smoothed,
 * survivors and winnowed read its results.
 */
public interface CatalogueAnalyzer {
	/**
	 * Compute the weightings and constraints for winnowing each non-sentinel
	 * sample
	 */
	public abstract void analyze();

	/**
	 * Return copies of the retained samples, with the data of discarded
	 * samples merged into them, to represent the targetSize samples best
	 * 
	 * @param targetSize
	 * @return smoothed samples
	 */
	public abstract List<RegularSample> smoothed(int targetSize);

	/**
	 * Return a group of samples which should be retained to represent the
	 * targetSize samples best
	 * 
	 * @param targetSize
	 * @return samples to keep
	 */
	public abstract List<RegularSample> survivors(int targetSize);

	/**
	 * Return a group of samples which should be discarded to represent the
	 * targetSize samples best
	 * 
	 * @param size
	 * @return samples to discard
	 */
	public abstract List<RegularSample> winnowed(int size);

}
