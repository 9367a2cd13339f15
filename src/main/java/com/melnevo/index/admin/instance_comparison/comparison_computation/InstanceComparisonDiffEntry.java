package com.melnevo.index.admin.instance_comparison.comparison_computation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Results object of an {@link InstanceComparisonContributorBase} that captures a single diff.
 */
@ExportToJavaScript
public class InstanceComparisonDiffEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** JSON field names. */
	private static final String NAME_PROPERTY = "name";
	private static final String LOCAL_VALUE_PROPERTY = "localValue";
	private static final String REMOTE_VALUE_PROPERTY = "remoteValue";

	/** Relevant values that made up this entry, i.e. the difference context. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The finding in the local snapshot that resulted in the diff. */
	@JsonProperty(LOCAL_VALUE_PROPERTY)
	private final String localValue;

	/** The finding in the remote snapshot that resulted in the diff. */
	@JsonProperty(REMOTE_VALUE_PROPERTY)
	private final String remoteValue;

	/** Constructor. */
	public InstanceComparisonDiffEntry(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(LOCAL_VALUE_PROPERTY) String localValue,
			@JsonProperty(REMOTE_VALUE_PROPERTY) String remoteValue) {
		this.name = name;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
	}

	/**
	 * Constructor with creation of {@link #localValue} and {@link #remoteValue} with diff regions marked with brackets.
	 */
	public InstanceComparisonDiffEntry(String name, String localValue, String remoteValue,
			DiffDescription diffDescription) {
		this.name = name;
		// Left change regions belong to the local text and right change regions to the remote
		// text, matching the argument order used by the differ.
		this.localValue = highlightChangeRegions(localValue, diffDescription.getLeftChangeRegions());
		this.remoteValue = highlightChangeRegions(remoteValue, diffDescription.getRightChangeRegions());
	}

	/**
	 * Transforms the given text and the list of pairs of changeRegionStart-changeRegionEnd into a single text in which
	 * existing brackets are escaped and each change region is surrounded by markers ([...]). Regions that are separated
	 * only by whitespace are merged into one marked region.
	 */
	private static String highlightChangeRegions(String text, List<Integer> changeRegions) {
		// Without change regions the text is only escaped, so brackets keep a single meaning as
		// markers in the output.
		if (changeRegions.isEmpty()) {
			return escapeBrackets(text);
		}
		// Regions come as start and end pairs of character offsets, which need an even count. For
		// example, [2, 5, 8, 9] marks characters 2 to 4 and character 8.
		Preconditions.checkArgument(changeRegions.size() % 2 == 0, "Invalid change regions given (must be even): %s",
				changeRegions);
		StringBuilder newValue = new StringBuilder();
		// The text before the first region is copied unmarked.
		newValue.append(escapeBrackets(text.substring(0, changeRegions.get(0))));
		for (int i = 0; i < changeRegions.size() - 1; i += 2) {
			int regionStart = changeRegions.get(i);
			int regionEnd = changeRegions.get(i + 1);
			if (i > 0) {
				int previousRegionEnd = changeRegions.get(i - 1);
				// The gap between the previous region's end and this region's start is copied
				// unmarked.
				newValue.append(escapeBrackets(text.substring(previousRegionEnd, regionStart)));
			}
			newValue.append("[");
			newValue.append(escapeBrackets(text.substring(regionStart, regionEnd)));
			newValue.append("]");
		}
		// The tail after the last region end is copied unmarked.
		newValue.append(escapeBrackets(text.substring(Iterables.getLast(changeRegions))));
		// "a] [b" becomes "a b", joining two marked regions split only by whitespace into one.
		// Bracket characters in the text were escaped, but the pattern does not look for an escape
		// character.
		return newValue.toString().replaceAll("\\](\\s+)\\[", "$1"); // merge regions separated only by whitespace
	}

	/** Escapes brackets in the given text. */
	private static String escapeBrackets(String text) {
		return StringUtils.escapeChars(text, Arrays.asList('[', ']'));
	}

	/** Getter. */
	public String getName() {
		return name;
	}

	/** Getter. */
	public String getLocalValue() {
		return localValue;
	}

	/** Getter. */
	public String getRemoteValue() {
		return remoteValue;
	}

	@Override
	public String toString() {
		return "InstanceComparisonDiffEntry{" + "name='" + name + '\'' + ", localValue='" + localValue + '\''
				+ ", remoteValue='" + remoteValue + '\'' + '}';
	}
}
