/*
 * Sets up the comment analysis for a project and offers its settings in the configuration
 * template. The class holds metric and finding descriptors plus options exposed through
 * @ConfigExposed fields. configureProject builds a trigger for CommentAnalysis, passing it those
 * option values and block on/off flags as strings, then registers metrics in the code metric
 * schema and finding schema entries. registerQualityIndicators first rewrites the default of the
 * interface comment selector option to fit the configured languages, then registers analysis
 * groups and attaches the task tag and completeness groups to the "Documentation" quality
 * indicator.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.analysis.comments.CommentAnalysis;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration for the Comment analysis.
 */
public class CommentAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Analysis group name for comment completeness. */
	public static final String COMMENT_COMPLETENESS_ANALYSIS_GROUP_NAME = "Comment completeness";

	/** Display name of the interface comment selector. */
	public static final String REQUIRED_INTERFACE_COMMENTS_SELECTOR = "Required interface comments";

	/** Display name of the interface comment completeness finding. */
	public static final String INTERFACE_COMMENT_COMPLETENESS_OPTION = "Interface comment completeness";

	/** Display name of the interface comments must be doc comments option. */
	public static final String INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS = "Interface comments must be doc comments";

	/**
	 * Default entity selector expression for the C++ header commenting style.
	 */
	private static final String CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION = "type | (public & (attribute | (method & declaration)))";

	/**
	 * The default entity selector for JavaScript.
	 */
	public static final String JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION = "(public | default | export) & (type | method | attribute) & !subtype(constructor)";

	/**
	 * Default selector used when C# is the only configured language; unlike the field's generic
	 * default it asks for properties rather than attributes.
	 */
	private static final String CS_DEFAULT_SELECTOR_EXPRESSION = "public & (type | method | property) & !(simpleGetter | simpleSetter | annotated(Override) | override)";

	/** The name of the documentation quality indicator. */
	public static final String QUALITY_INDICATOR_NAME = "Documentation";

	/** Measures the comment ratio on the character level. */
	private final MetricDescriptor commentRatioMetric = new MetricDescriptor(
			"Comment ratio", "The comment ratio on the character level.",
			false);

	/** Measures the completeness of documented elements. */
	private final MetricDescriptor commentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment",
			"An assessment for the completeness of the interface documentation.");

	/** Assessment metric. */
	private final MetricDescriptor methodCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Methods",
			"An assessment for the completeness of the interface documentation for methods.",
			false);

	/** Assessment metric. */
	private final MetricDescriptor attributesCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Attributes",
			"An assessment for the completeness of the interface documentation for attributes.",
			false);

	/** Assessment metric. */
	private final MetricDescriptor typeCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Types",
			"An assessment for the completeness of the interface documentation for types.",
			false);

	/** Measures the distribution of different comment types. */
	private final MetricDescriptor commentTypeMetrics = new MetricDescriptor(
			"Comment type metrics",
			"Additional metrics that provide the ratio of different comment types. "
					+ "This adds a lot of metrics.",
			false, EConfigVisibility.ADVANCED);

	/** The finding for missing interface comments. */
	private final FindingDescriptor interfaceCommentCompletenessFinding = new FindingDescriptor(
			INTERFACE_COMMENT_COMPLETENESS_OPTION, EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Missing interface documentation makes it hard to get a quick overview of the interface provided by a class or API.");

	/** Whether the comments must be doc comments. */
	@ConfigExposed(name = INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS, description = "Whether a comment must be a doc comment (e.g. JavaDoc) "
			+ "to be counted in the interface comment completeness findings.")
	private boolean interfaceCommentsMustBeDocComments = true;

	/** Pattern for task tags. */
	@ConfigExposed(name = "Task tag pattern", description = "Regex pattern for finding task tags in the code. If not specified "
			+ "defaults to (?i)(^|(?<=\\W))(TODO|FIXME|HACK)(\\b|\\W).*", visibility = EConfigVisibility.EXPERT)
	private String taskTagPattern = null;

	/** Whether a comment can appear inside the method definition. */
	@ConfigExposed(name = "Comments allowed inside the method", description = "Whether a comment can appear inside the method definition "
			+ "to be counted in the interface comment completeness findings.")
	private boolean allowCommentInside = false;

	/** An expression for the methods that require interface comments. */
	@ConfigExposed(name = REQUIRED_INTERFACE_COMMENTS_SELECTOR, validator = EntitySelectionExpressionValidator.class, description = "Selector expression that describes the code elements that require an interface comment.")
	private String interfaceCommentCompletenessSelector = "public & (type | method | attribute) & !(simpleGetter | simpleSetter | annotated(Override) | override)";

	/** FindingDescriptor for unrelated interface comment. */
	private final FindingDescriptor unrelatedInterfaceCommentFinding = new FindingDescriptor(
			"Unrelated interface comment",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.YELLOW,
			"Interface comments that have no overlap with the name of the documented entity hint at comment inconsistencies. "
					+ "The check requires at least one word to be shared between the comment and the identifier (after stemming).");

	/** FindingDescriptor for trivial member comment. */
	private final FindingDescriptor trivialInterfaceCommentFinding = new FindingDescriptor(
			"Trivial interface comment", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.OFF,
			"Interface comments that contains the same information as the name "
					+ "of the documented entity provide no additional information and are unnecessary.");

	/** FindingDescriptor for empty interface comments. */
	private final FindingDescriptor emptyInterfaceCommentFinding = new FindingDescriptor(
			"Empty interface comment", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Interface comments that are empty only provide visual clutter but no information. They should be completed or deleted.");

	/** FindingDescriptor for short inline comment. */
	private final FindingDescriptor shortInlineCommentFinding = new FindingDescriptor(
			"Short inline comment",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.OFF,
			"Very short inline comments hint at information that would be better encoded in identifiers of a local variable or method.");

	/** FindingDescriptor for long inline comment. */
	private final FindingDescriptor longInlineCommentFinding = new FindingDescriptor(
			"Long inline comment",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.OFF,
			"Very long inline comments hint at information that should rather be placed "
					+ "into documentation (either separate documents or at least doc comments).");

	/** FindingDescriptor for question mark. */
	private final FindingDescriptor exclamationQuestionMarkCommentFinding = new FindingDescriptor(
			"Comment with exclamation or question mark",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.OFF,
			"Comments containing an exclamation or question mark can lead to confusion with the reader. "
					+ "It seems as if the comment author doubts his own comment.");

	/** FindingDescriptor for task tags. */
	private final FindingDescriptor taskTagFinding = new FindingDescriptor(
			"Task tags",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.YELLOW,
			"Task tags (`TODO`, `FIXME`, etc.) can be harmful if there is no process to manage and "
					+ "get rid of them. If they accumulate over time, they are better placed into an issue tracker.");

	/** Create a new instance. */
	public CommentAnalysisConfiguration() {
		// Called in the constructor so that the options later looked up by field name through
		// getOptionForField are in place before any other method runs.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Each step may throw ProjectConfigurationException; if one fails, the steps after it do
		// not run, so a failed trigger leaves metrics and findings unregistered.
		createTrigger(proxy);
		createMetrics(proxy);
		createFindings(proxy);
	}

	/** Create the trigger. */
	private void createTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// All block parameters below are plain strings; booleans are passed as "true" or "false"
		// through String.valueOf.
		TriggerBuilder trigger = new TriggerBuilder(CommentAnalysis.class,
				ETriggerConcurrency.PARALLEL);

		// search preferences
		trigger.addBlockParameter("comment-completeness.selector",
				interfaceCommentCompletenessSelector);
		// Tells the completeness block whether a comment must be a doc comment to count for an
		// element.
		trigger.addBlockParameter("comment-completeness.doc-comment",
				String.valueOf(interfaceCommentsMustBeDocComments));
		// Always passed, even though the matching option is only offered in the completeness group
		// when MATLAB is among the languages.
		trigger.addBlockParameter("comment-inside.allow",
				String.valueOf(allowCommentInside));

		// With the default null, or an empty string, the parameter is left out entirely; the
		// option's description names the pattern used in that case.
		if (!StringUtils.isEmpty(taskTagPattern)) {
			trigger.addBlockParameter("task-tag.pattern", taskTagPattern);
		}

		// activate/deactivate individual blocks
		trigger.addBlockParameter("task-search.enabled",
				String.valueOf(isFindingEnabled(taskTagFinding)));
		// The comment metrics block runs if either the comment type metrics or the character-level
		// comment ratio is enabled.
		trigger.addBlockParameter(
				"comment-metrics.enabled",
				String.valueOf(commentTypeMetrics.isMetricEnabled()
						|| commentRatioMetric.isMetricEnabled()));
		// Runs the completeness block if the missing interface comment finding is not OFF or the
		// overall completeness assessment is enabled; only these two are consulted here.
		trigger.addBlockParameter("comment-completeness-analysis.enabled",
				String.valueOf(
						isFindingEnabled(interfaceCommentCompletenessFinding)
								|| commentCompletenessAssessment
										.isMetricEnabled()));
		// The classification block runs if any one of these six findings has an enablement other
		// than OFF.
		trigger.addBlockParameter(
				"comment-classification.enabled",
				String.valueOf(isFindingEnabled(unrelatedInterfaceCommentFinding)
						|| isFindingEnabled(trivialInterfaceCommentFinding)
						|| isFindingEnabled(shortInlineCommentFinding)
						|| isFindingEnabled(longInlineCommentFinding)
						|| isFindingEnabled(emptyInterfaceCommentFinding)
						|| isFindingEnabled(exclamationQuestionMarkCommentFinding)));

		// Hands the fully parameterised trigger to the proxy, which owns it from here on.
		proxy.createTrigger(trigger);
	}

	/** Returns true if the given finding is enabled. */
	private static boolean isFindingEnabled(FindingDescriptor findingDescriptor) {
		// Any enablement other than OFF counts as enabled; for example YELLOW yields true.
		return findingDescriptor.getEnablement() != EFindingEnablement.OFF;
	}

	/** Create metrics */
	private void createMetrics(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// All metrics below go into the code metric schema obtained from the proxy.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		// Used both as the metric name and as the key of its index source, so the two must stay
		// equal.
		String commentCompletness = "comment-completeness";

		// Character metrics are always registered, since the loop inside adds the raw counts
		// unconditionally and only gates the derived ratios.
		createCharacterCommentMetrics(schema);

		// The overall assessment is summed over the directory tree and only added when its
		// descriptor is enabled.
		if (commentCompletenessAssessment.isMetricEnabled()) {
			schema.addMetric(
					commentCompletness,
					schema.createMetricIndexSource(commentCompletness),
					"Comment Completeness Assessment",
					"An assessment for the completeness of the interface documentation",
					EMetricValueType.ASSESSMENT,
					MetricDirectorySchemaEntry.EAggregation.SUM);
		}

		// Per-element assessments are added after the overall one, each gated separately.
		createCommentMetricsForElements(schema);

	}

	/**
	 * Adds assessment metrics for methods, attributes and types.
	 */
	private void createCommentMetricsForElements(MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		// Each metric depends only on its own descriptor; these three descriptors are offered in
		// the completeness group only under an audit licence.
		if (methodCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema,
					"comment-completeness-methods",
					"Comment Completeness Assessment for Methods",
					"An assessment for the completeness of the interface documentation for methods.");
		}

		if (attributesCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(
					schema,
					"comment-completeness-attributes",
					"Comment Completeness Assessment for Attributes",
					"An assessment for the completeness of the interface documentation for attributes.");
		}

		if (typeCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema,
					"comment-completeness-types",
					"Comment Completeness Assessment for Types",
					"An assessment for the completeness of the interface documentation for types.");
		}
	}

	/**
	 * Adds assessment metric for the given parameters. Should only be called
	 * after deciding to include the metric.
	 */
	private static void addCommentMetricForElement(MetricSchemaProxy schema,
			String metricName, String displayName, String displayDescription)
			throws ProjectConfigurationException {

		// The metric name also serves as the index source key, matching the convention used for
		// the overall assessment.
		schema.addMetric(metricName, schema.createMetricIndexSource(metricName),
				displayName, displayDescription,
				EMetricValueType.ASSESSMENT,
				MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/** Add metrics for the character-based comment ratio. */
	private void createCharacterCommentMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		// Order matters: the loop treats index 0 and 1 as the totals (comment-chars, code-chars)
		// and indices 2 onward as specific comment kinds.
		String[] commentMetricNames = new String[] { "comment-chars",
				"code-chars", "comment-copyright-chars",
				"comment-header-chars", "comment-interface-chars",
				"comment-inline-chars", "comment-section-chars",
				"comment-task-chars", "commented-code-chars" };

		for (int i = 0; i < commentMetricNames.length; i++) {
			String name = commentMetricNames[i];
			// Derives a display name by swapping dashes for spaces, e.g. "comment-inline-chars"
			// becomes "comment inline chars"; it doubles as description.
			String readableName = name.replace("-", " ");

			// Raw character counts are hidden, summed, and added whether or not any ratio built on
			// them is enabled.
			schema.addMetric(name, schema.createMetricIndexSource(name),
					readableName, readableName, EMetricValueType.NUMERIC,
					MetricDirectorySchemaEntry.EAggregation.SUM,
					EMetricProperty.HIDDEN);

			// At index 1 both operands of the ratio, comment-chars and code-chars, have just been
			// added, so the division source can refer to them; it has no aggregation and low
			// values count as bad.
			if (i == 1 && commentRatioMetric.isMetricEnabled()) {
				schema.addMetric(
						"comment-ratio",
						schema.createDivisionMetricSource("comment-chars",
								"code-chars"),
						"Comment Ratio",
						"Comment ratio based on character count",
						EMetricValueType.NUMERIC, null,
						EMetricProperty.RATIO_METRIC,
						EMetricProperty.LOW_IS_BAD);
			}

			// From index 2 onward each specific count gets a ratio against comment-chars, e.g.
			// comment-inline-chars yields comment-inline-chars-ratio.
			if (i >= 2 && commentTypeMetrics.isMetricEnabled()) {
				createSpecificCommentRatioMetric(schema, name);
			}
		}
	}

	/**
	 * Creates metric giving the number of specific comment chars in relation to
	 * overall comment chars.
	 */
	private static void createSpecificCommentRatioMetric(
			MetricSchemaProxy schema, String name)
			throws ProjectConfigurationException {
		// The new metric is named after its source with "-ratio" appended and divides that count
		// by comment-chars; it is marked quality neutral rather than low-is-bad.
		schema.addMetric(
				name + "-ratio",
				schema.createDivisionMetricSource(name, "comment-chars"),
				"Comment: " + name.substring(8) + " ratio",
				"Ratio of chars in " + name.substring(7)
						+ " comments relative to overall comments",
				EMetricValueType.NUMERIC, null, EMetricProperty.RATIO_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);
	}

	/** Create findings */
	private void createFindings(ProjectCreationProxy proxy) {
		// All eight findings go under the "Comments" category and are registered whatever their
		// enablement; the display names here are passed separately from the descriptor names.
		proxy.addFindingsSchemaEntry("Comments", "Missing Interface Comment",
				interfaceCommentCompletenessFinding);

		proxy.addFindingsSchemaEntry("Comments",
				"Unrelated Member Comment", unrelatedInterfaceCommentFinding);

		proxy.addFindingsSchemaEntry("Comments",
				"Trivial Member Comment",
				trivialInterfaceCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Empty Interface Comment",
				emptyInterfaceCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Short Inline Comment",
				shortInlineCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Long Inline Comment",
				longInlineCommentFinding);

		proxy.addFindingsSchemaEntry("Comments",
				"Exclamation or Question Mark in Comment",
				exclamationQuestionMarkCommentFinding);

		// Task tags come last; its enablement also drives the task-search block flag in the
		// trigger.
		proxy.addFindingsSchemaEntry("Comments", "Task Tags", taskTagFinding);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The first three branches need an exactly single-language set; Python is handled only
		// when none of them matched. For example, {CPP} gets the C++ header selector, {PYTHON,
		// JAVA} gets the Python selector appended, and {CPP, JAVA} keeps the current selector
		// unchanged.
		if (isOnlySelectedLanguage(ELanguage.CPP, languages)) {
			setSelectorForInterfaceComments(CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION);
		} else if (isOnlySelectedLanguage(ELanguage.JAVASCRIPT, languages)) {
			setSelectorForInterfaceComments(JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION);
		} else if (isOnlySelectedLanguage(ELanguage.CS, languages)) {
			setSelectorForInterfaceComments(CS_DEFAULT_SELECTOR_EXPRESSION);
		} else if (languages.contains(ELanguage.PYTHON)) {
			setSelectorForInterfaceCommentsPython(languages);
		}

		// The comment quality group is registered unless PHP is the only language; it is not
		// passed to activateAnalysisGroups below, so it is not added to the Documentation
		// indicator here.
		if (!isOnlySelectedLanguage(ELanguage.PHP, languages)) {
			AnalysisGroupDescriptor qualityGroup = new AnalysisGroupDescriptor(
					"Comment quality",
					unrelatedInterfaceCommentFinding,
					trivialInterfaceCommentFinding,
					emptyInterfaceCommentFinding,
					shortInlineCommentFinding,
					longInlineCommentFinding,
					exclamationQuestionMarkCommentFinding);

			template.registerAnalysisGroup(qualityGroup);
		}

		// Always built and registered, bundling the task tag finding with the pattern option.
		AnalysisGroupDescriptor taskTagGroup = new AnalysisGroupDescriptor(
				"Task tags",
				taskTagFinding, getOptionForField("taskTagPattern"));
		template.registerAnalysisGroup(taskTagGroup);

		// Null when ABAP is the only language, in which case no completeness group is registered.
		AnalysisGroupDescriptor completenessGroup = getCommentCompletenessGroup(languages);
		if (completenessGroup != null) {
			template.registerAnalysisGroup(completenessGroup);
		}

		// The completeness group may be null here; activateAnalysisGroups skips null entries.
		activateAnalysisGroups(template, taskTagGroup, completenessGroup);
	}

	/**
	 * Sets the given selector as value and default value of the
	 * {@link ConfigOptionDescriptorBase} for the
	 * {@link #interfaceCommentCompletenessSelector}.
	 */
	private void setSelectorForInterfaceComments(String selector) {
		// getOptionForField may throw the checked ProjectConfigurationException; it is turned into
		// an assertion failure so callers need not declare it.
		try {
			ConfigOptionDescriptorBase interfaceCommentCompletenessSelectorOption = getOptionForField("interfaceCommentCompletenessSelector");
			interfaceCommentCompletenessSelectorOption
					.setValueAndDefaultValue(selector);
		} catch (ProjectConfigurationException e) {
			CCSMAssert.fail("Unexpected exception: " + e.toString());
		}
	}

	/** Activate the given analysis groups. */
	private static void activateAnalysisGroups(
			ConfigurationTemplate template,
			AnalysisGroupDescriptor... analysisGroups) {

		// The indicator is looked up by its name and created only if absent, so repeated calls add
		// groups to the same indicator.
		QualityIndicatorTemplate qualityIndicator = template
				.getOrCreateQualityIndicatorTemplate(QUALITY_INDICATOR_NAME);
		for (AnalysisGroupDescriptor analysisGroup : analysisGroups) {

			// Skips null groups, such as the missing completeness group for an ABAP-only set.
			if (analysisGroup != null) {
				qualityIndicator.addGroup(analysisGroup);
			}
		}
	}

	/**
	 * Returns the {@link AnalysisGroupDescriptor} for the comment completeness
	 */
	private AnalysisGroupDescriptor getCommentCompletenessGroup(
			Set<ELanguage> languages) {
		CCSMAssert.isNotNull(languages,
				"Parameter 'languages' of method 'getCommentCompletenessGroup' must not be null");

		// For a set holding only ABAP no completeness group is built and null is returned.
		if (!isOnlySelectedLanguage(ELanguage.ABAP, languages)) {
			AnalysisGroupDescriptor completenessGroup = new AnalysisGroupDescriptor(
					COMMENT_COMPLETENESS_ANALYSIS_GROUP_NAME,
					interfaceCommentCompletenessFinding,
					getOptionForField("interfaceCommentCompletenessSelector"),
					getOptionForField("interfaceCommentsMustBeDocComments"),
					commentCompletenessAssessment,
					commentRatioMetric, commentTypeMetrics);
			// The three per-element assessment metrics are only offered when the license manager
			// reports an audit licence.
			if (LicenseManager.getInstance().isAuditLicensed()) {
				completenessGroup.add(typeCommentCompletenessAssessment);
				completenessGroup
						.add(methodCommentCompletenessAssessment);
				completenessGroup
						.add(attributesCommentCompletenessAssessment);
			}

			// Offered whenever MATLAB is among the languages, e.g. {MATLAB, JAVA}, not only when
			// it is alone.
			if (languages.contains(ELanguage.MATLAB)) {
				completenessGroup.add(getOptionForField("allowCommentInside"));
			}
			return completenessGroup;
		}

		return null;
	}

	/**
	 * Adds the selector for python interface comments to the
	 * {@link ConfigOptionDescriptorBase} of the interface comment selector if
	 * it does not mention python yet.
	 */
	private void setSelectorForInterfaceCommentsPython(
			Set<ELanguage> languages) {
		CCSMAssert.isNotNull(
				languages,
				"Parameter 'languages' of method 'adaptInterfaceCommentCompletenessSelectorForPython' must not be null");

		ConfigOptionDescriptorBase selectorConfig = getOptionForField("interfaceCommentCompletenessSelector");
		CCSMAssert.isNotNull(
				selectorConfig,
				"'selectorConfig' in method 'adaptInterfaceCommentCompletenessSelectorForPython' must not be null");

		ConfigOptionDescriptorBase option = getOptionForField("interfaceCommentCompletenessSelector");
		// The substring test looks for "PYTHON", which createPythonSelector writes as
		// language(PYTHON), so once appended the Python part is not added again on a later call.
		String existingValue = option.retrieveValueAsString();
		if (!existingValue.contains(ELanguage.PYTHON.name())) {
			String selector;
			// The caller only gets here when the set contains PYTHON, so a size of one means
			// Python alone and the selector is replaced rather than extended.
			if (languages.size() == 1) {
				// only python is enabled
				selector = createPythonSelector(true, true);
			} else {
				// Both parts are parenthesised before joining with "|", e.g. "(<existing>) |
				// (language(PYTHON) & (type | method))", so operators inside either part cannot
				// bind across them.
				StringBuilder newSelector = new StringBuilder();
				newSelector.append("(").append(existingValue).append(")");
				newSelector.append(" | ");
				newSelector.append("(")
						.append(createPythonSelector(true, true)).append(")");
				selector = newSelector.toString();
			}

			try {
				// Updates both the current and the default value, so resetting the option keeps
				// the Python-aware selector.
				selectorConfig.setValueAndDefaultValue(selector);
			} catch (ProjectConfigurationException e) {
				// should never happen
				CCSMAssert.fail("Unexpected exception: " + e.toString());
			}

		}
	}

	/**
	 * Returns the selector to check python types and methods
	 *
	 * @param enableClassComment
	 *            whether to include classes
	 * @param enableMethodComment
	 *            whether to include functions
	 */
	public static String createPythonSelector(boolean enableClassComment,
			boolean enableMethodComment) {
		StringBuilder pattern = new StringBuilder();

		// check preconditions
		if (!enableClassComment && !enableMethodComment) {
			// With both flags false, the result is the empty string.
			return pattern.toString();
		}

		// Example: (true, false) gives "language(PYTHON) & (type)", and (true, true) gives
		// "language(PYTHON) & (type | method)".
		pattern.append("language(").append(ELanguage.PYTHON.name())
				.append(") & (");
		if (enableClassComment) {
			pattern.append("type");
		}

		if (enableMethodComment) {
			// The separator is only written when both parts are present.
			if (enableClassComment) {
				pattern.append(" | ");
			}
			pattern.append("method");
		}

		pattern.append(")");
		return pattern.toString();
	}

	/** Returns whether only the given language is in the given languages */
	private static boolean isOnlySelectedLanguage(ELanguage givenLanguage,
			Set<ELanguage> configuredLanguages) {
		// True only for a set of exactly one element equal to the given language; an empty set, or
		// a larger set containing it, gives false.
		return configuredLanguages.size() == 1
				&& configuredLanguages.contains(givenLanguage);
	}
}
