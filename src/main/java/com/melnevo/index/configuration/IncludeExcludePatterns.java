package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EReportFormat;

/**
 * A class for holding all the include/exclude pattern that can be defined and adjusted for individual tools.
 */
public class IncludeExcludePatterns {

	/**
	 * Each list starts empty and is only ever appended to, never replaced, so merging accumulates
	 * patterns.
	 */
	@JsonProperty("includedFilePatterns")
	private final List<String> includedFilePatterns = new ArrayList<>();

	@JsonProperty("excludedFilePatterns")
	private final List<String> excludedFilePatterns = new ArrayList<>();

	@JsonProperty("excludedContentPatterns")
	private final List<String> excludedContentPatterns = new ArrayList<>();

	@JsonProperty("textFilterPatterns")
	private final List<String> textFilterPatterns = new ArrayList<>();

	@JsonProperty("reportMappings")
	private final List<String> reportMappings = new ArrayList<>();

	@JsonProperty("partitionPattern")
	private String partitionPattern;

	/** Appends the given included-file-patterns. */
	public IncludeExcludePatterns appendIncludedFilePatterns(String... includes) {
		for (String include : includes) {
			includedFilePatterns.add(include);
		}
		return this;
	}

	/** Appends the given excluded-file-patterns. */
	public IncludeExcludePatterns appendExcludedFilePatterns(String... excludes) {
		for (String exclude : excludes) {
			excludedFilePatterns.add(exclude);
		}
		return this;
	}

	/** Appends the given excluded-content-patterns. */
	public IncludeExcludePatterns appendExcludedContentPatterns(String... excludes) {
		for (String exclude : excludes) {
			excludedContentPatterns.add(exclude);
		}
		return this;
	}

	/** Appends the given text-filter-patterns. */
	public IncludeExcludePatterns appendTextFilterPatterns(String... filters) {
		for (String filter : filters) {
			textFilterPatterns.add(filter);
		}
		return this;
	}

	/** Appends a report mapping from the given pattern to the given report format. */
	public IncludeExcludePatterns appendReportMapping(String pattern, EReportFormat reportFormat) {
		// Stored as a string such as "pattern -> FORMAT" using the enum constant name.
		reportMappings.add(pattern + " -> " + reportFormat.name());
		return this;
	}

	/** Sets the partition pattern to use. */
	public IncludeExcludePatterns withPartitionPattern(String partitionPattern) {
		this.partitionPattern = partitionPattern;
		return this;
	}

	/** Merge the given include/exclude patterns into this instance. */
	public void merge(IncludeExcludePatterns patterns) {
		// A null argument leaves this instance unchanged.
		if (patterns == null) {
			return;
		}

		// Lists are concatenated without removing duplicates; patterns present in both sides
		// appear twice.
		includedFilePatterns.addAll(patterns.includedFilePatterns);
		excludedFilePatterns.addAll(patterns.excludedFilePatterns);
		excludedContentPatterns.addAll(patterns.excludedContentPatterns);
		textFilterPatterns.addAll(patterns.textFilterPatterns);
		reportMappings.addAll(patterns.reportMappings);
		// An existing partition pattern wins; the other one is taken only when this one is unset.
		if (partitionPattern == null) {
			partitionPattern = patterns.partitionPattern;
		}
	}
}
