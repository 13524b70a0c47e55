/*
 * Keeps a trimmed version string, orders versions part by part along their dots, and serializes to
 * JSON as that bare string.
 */
package com.vmware.em4j.version;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * A dotted version, such as 1.10.2, compared number by number. A null or
 * empty version is the lowest of all.
 */
public class Version implements Comparable<Version> {
	private final String version;

	public Version(String version) {
		this.version = (version == null) ? "" : version.trim();
	}

	@Override
	public int compareTo(Version other) {
		String[] mine = version.isEmpty() ? new String[0] : version.split("\\.");
		String[] theirs = other.version.isEmpty() ? new String[0] : other.version.split("\\.");
		for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
			int diff;
			try {
				// Falls back to text order when either part is not a number, so "10" against "9a"
				// compares as text.
				diff = Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]));
			} catch (NumberFormatException e) {
				diff = mine[i].compareTo(theirs[i]);
			}
			if (diff != 0) {
				return (diff < 0) ? -1 : 1;
			}
		}
		// With all shared parts equal, the longer wins, so 1.2 sorts before 1.2.0.
		return Integer.compare(mine.length, theirs.length);
	}

	public int compareTo(String other) {
		return compareTo(new Version(other));
	}

	@JsonValue
	@Override
	public String toString() {
		return version;
	}
}
