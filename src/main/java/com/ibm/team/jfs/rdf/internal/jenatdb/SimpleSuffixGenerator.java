package com.ibm.team.jfs.rdf.internal.jenatdb;

/**
 * Generates a monotonically increasing suffix for this object. Not thread safe.
 *
 */
public class SimpleSuffixGenerator {
	
	int suffix = 0;

	public int getSuffix() {
		// Returns the current value, then increments it, so the first call returns 0.
		return suffix++;
	}

}
