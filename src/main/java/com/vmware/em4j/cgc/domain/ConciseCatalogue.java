package com.vmware.em4j.cgc.domain;

import java.util.List;

/**
 * The catalogue as published: each sample is the array of its field values,
 * in the order of RegularSample.Field
 */
public class ConciseCatalogue {
	private List<long[]> samples;

	public List<long[]> getSamples() {
		return samples;
	}

	public void setSamples(List<long[]> samples) {
		this.samples = samples;
	}
}
