/*
 * Migrates serialized metric threshold configuration XML step by step, with one enum constant per
 * file version in declaration order. Each constant's migrate turns text of the preceding version
 * into its own, which is why the first version throws. CURRENT_VERSION is taken from the last
 * constant, so a new version must be appended at the end. Several steps share a helper that finds
 * every MetricThreshold element by regex and appends a default child tag to each one whose content
 * lacks a given marker.
 */
package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;

/** Supported thresholds configuration versions for xml migration. */
public enum EMetricThresholdConfigurationVersion implements IXmlFileVersion<MetricThresholdConfiguration> {

	/** The very first file version. */
	VERSION_1_0_0 {
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** Removes the unused element MetricThreshold.timeDependent. */
	THRESHOLD_CONFIGURATION_VERSION_2 {
		@Override
		public String migrate(String xml) {
			// Only elements whose content is exactly true or false, with no surrounding
			// whitespace, are removed.
			return xml.replaceAll("<timeDependent>" + "(true|false)" + "</timeDependent>", "");
		}
	},

	/** Renames the pathRestriction element to subPath. */
	THRESHOLD_CONFIGURATION_VERSION_3 {
		@Override
		public String migrate(String xml) {
			return xml.replaceAll("<pathRestriction>", "<subPath>").replaceAll("</pathRestriction>", "</subPath>");
		}
	},

	/** Adds the assessmentSpecification field. */
	THRESHOLD_CONFIGURATION_VERSION_4 {
		private static final String TAG_TO_INSERT = "<assessmentSpecification>DEFAULT</assessmentSpecification>";

		@Override
		public String migrate(String xml) {
			return ensureEveryMetricThresholdTagContainsTagInContent(xml, "<assessmentSpecification>",
					TAG_TO_INSERT);
		}
	},

	/** Replaces the isNonCodeMetric flag with the metricSchemaSource field. */
	THRESHOLD_CONFIGURATION_VERSION_5 {
		private static final String PARAMETERIZED_TAG_TO_REPLACE = "<isNonCodeMetric>%s</isNonCodeMetric>";
		private static final String PARAMETERIZED_TAG_TO_INSERT = "<metricSchemaSource>%s</metricSchemaSource>";

		@Override
		public String migrate(String xml) {
			// The flag is rewritten first, false to CODE_METRICS and true to NON_CODE_METRICS, so
			// the default pass below only touches thresholds that never had the flag.
			xml = xml.replace(String.format(PARAMETERIZED_TAG_TO_REPLACE, false),
					String.format(PARAMETERIZED_TAG_TO_INSERT, "CODE_METRICS"));
			xml = xml.replace(String.format(PARAMETERIZED_TAG_TO_REPLACE, true),
					String.format(PARAMETERIZED_TAG_TO_INSERT, "NON_CODE_METRICS"));
			String defaultTagToInsert = String.format(PARAMETERIZED_TAG_TO_INSERT, "CODE_METRICS");
			xml = ensureEveryMetricThresholdTagContainsTagInContent(xml, "<metricSchemaSource>", defaultTagToInsert);
			return xml;
		}
	},

	/** Adds empty evaluation options. */
	THRESHOLD_CONFIGURATION_VERSION_6 {
		private static final String PARAMETERIZED_TAG_TO_INSERT = "<evaluationOptions class=\"linked-hash-set\"/>";

		@Override
		public String migrate(String xml) {
			// The search string ends in a space, so only a start tag followed by attributes, like
			// the inserted one, counts as already present.
			return ensureEveryMetricThresholdTagContainsTagInContent(xml, "<evaluationOptions ",
					PARAMETERIZED_TAG_TO_INSERT);
		}
	};

	/** The latest and up-to-date version. */
	public final static EMetricThresholdConfigurationVersion CURRENT_VERSION = EMetricThresholdConfigurationVersion
			.values()[EMetricThresholdConfigurationVersion.values().length - 1];

	private static final String METRIC_THRESHOLD_CLASS_NAME = "org.solmerio.engine.index.configuration.instance.MetricThreshold";
	private static final String METRIC_THRESHOLD_TAG_OPEN = "<" + METRIC_THRESHOLD_CLASS_NAME + ">";
	private static final String METRIC_THRESHOLD_TAG_CLOSE = "</" + METRIC_THRESHOLD_CLASS_NAME + ">";

	private static List<String> collectMetricThresholdTagContents(String xml) {
		// The lazy group with DOTALL makes each match stop at the nearest closing tag and lets
		// content span lines, which gives one list entry per threshold element.
		Pattern pattern = Pattern.compile(METRIC_THRESHOLD_TAG_OPEN + "(.*?)" + METRIC_THRESHOLD_TAG_CLOSE,
				Pattern.DOTALL);
		List<String> thresholdTags = new ArrayList<>();
		Matcher matcher = pattern.matcher(xml);
		while (matcher.find()) {
			thresholdTags.add(matcher.group(1));
		}
		return thresholdTags;
	}

	private static String createThresholdTag(String tagContent) {
		return METRIC_THRESHOLD_TAG_OPEN + tagContent + METRIC_THRESHOLD_TAG_CLOSE;
	}

	private static String ensureEveryMetricThresholdTagContainsTagInContent(String xml, String tagToSearchFor,
			String defaultTagToInsert) {
		List<String> metricThresholdTagContents = collectMetricThresholdTagContents(xml);
		for (String existingTagContent : metricThresholdTagContents) {
			if (!existingTagContent.contains(tagToSearchFor)) {
				// Quoting makes the content match and replace literally. For example, content <a/>
				// becomes <a/> followed by the default tag, just before the closing tag. Two
				// identical thresholds give two equal list entries. The first replacement changes
				// only the first element, which then no longer matches, so the next iteration
				// fixes the second.
				xml = xml.replaceFirst(Pattern.quote(createThresholdTag(existingTagContent)),
						Matcher.quoteReplacement(createThresholdTag(existingTagContent + defaultTagToInsert)));
			}
		}
		return xml;
	}
}
