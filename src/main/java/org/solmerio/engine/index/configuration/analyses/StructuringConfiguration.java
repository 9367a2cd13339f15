/*
 * Builds the project setup for the structure measures: file size, method length, nesting depth and
 * cyclomatic complexity. The exposed fields hold flags and thresholds. The constructor fills in
 * the finding descriptors. registerQualityIndicators may adjust those settings to fit the
 * project's languages, then groups the descriptors and options into analysis groups.
 * configureProject reads the same fields to register metrics in the code metric schema, finding
 * schema entries, and one parallel trigger for StructuringAnalysis. Thresholds reach the trigger
 * as paired red/yellow string parameters, and they also bound the green and yellow ranges of the
 * assessment metrics.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.assessment.AssessedRange;
import org.solmerio.engine.index.analysis.structure.StructuringAnalysis;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Configurations for complexity metrics and derived assessments. */
public class StructuringConfiguration extends AnalysisConfigurationBase {

	/** Name of Nesting Depth Quality Indicator */
	public static final String NESTING_DEPTH_ANALYSIS_GROUP_NAME = "Nesting Depth";

	/** Name of Method Length Quality Indicator */
	public static final String METHOD_LENGTH_ANALYSIS_GROUP_NAME = "Method Length";

	/** Name of the File Size Quality Indicator */
	public static final String FILE_SIZE_ANALYSIS_GROUP_NAME = "File Size";

	/** Name of the Cyclomatic Complexity Quality Indicator */
	public static final String COMPLEXITY_ANALYSIS_GROUP_NAME = "Cyclomatic Complexity";

	/** Name of the LoC and SLoC metrics */
	public static final String LOC_METRIC = "loc", SLOC_METRIC = "sloc";

	/** Flag to disable LoC and SLoC metrics */
	@ConfigExposed(name = "Disable LOC metrics", description = "Diables calculation of LOC and SLOC.", visibility = EConfigVisibility.EXPERT)
	private boolean disableLocMetrics = false;

	/**
	 * Picks the value metric for the file size assessment: "sloc" when true, "loc" when false. It
	 * also names the findings group "SLOC" or "LoC". It is not passed to the trigger.
	 */
	@ConfigExposed(name = "SLOC-Based", description = "Measure file size in SLOC instead of LOC.")
	private boolean fileSizeSLOCBased = true;

	/**
	 * Shared by the "loc" and "sloc" trigger thresholds and by the file size assessment ranges.
	 * registerQualityIndicators doubles this object in place for COBOL-only projects.
	 */
	@ConfigExposed(name = "Thresholds", description = "Thresholds for file size.")
	private NumericThresholds fileSizeThresholds = new NumericThresholds(300, 750);

	/**
	 * Descriptor for metric used to derive an assessment from the file size metric.
	 */
	private final MetricDescriptor fileSizeAssessmentMetric = new MetricDescriptor("File Size Assessment",
			"Assessment metric for the file size which measures what fraction of the code "
					+ "is part of long files.");

	/** If the file size assessment metric should be based on SLOC or LOC. */
	@ConfigExposed(name = "File Size Assessment is SLOC-Based", description = "Measure file size for file size assessment in SLOC instead of LOC.")
	private boolean fileSizeAssessmentMetricSLOCBased = true;

	/**
	 * Descriptor for findings created for long files.
	 */
	private final FindingDescriptor fileSizeFinding = new FindingDescriptor("Long File", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.AUTO,
			"Long files can complicate both locating a specific feature within a file and "
					+ "understanding the consequences of a change. Ideally, a file should contain a "
					+ "clearly defined set of features. Very long files often indicate that too many "
					+ "features are intermixed in the code.\n"
					+ "\n"
					+ " The reduction of file length should not be performed only syntactically (e.g. "
					+ "by folding all lines into a single line or using a preprocessor for splitting "
					+ "the files), but rather by separating the different features or concerns of a "
					+ "class and placing them into separate files or classes. ");

	/** If the method length should be based on SLOC or LOC. */
	@ConfigExposed(name = "SLOC-Based", description = "Measure method length in SLOC instead of LOC.")
	private boolean methodLengthSLOCBased = true;

	/**
	 * If the method length should be based on the number of statements instead of LOC or SLOC.
	 */
	@ConfigExposed(name = "Statements-Based", description = "Measure method length by counting the number of Statements instead of LOC or SLOC.")
	private boolean methodLengthNumberOfStatements = false;

	/**
	 * Thresholds used for method length.
	 */
	@ConfigExposed(name = "Method Length Thresholds", description = "Thresholds for method length.")
	private NumericThresholds methodLengthThresholds = new NumericThresholds(30, 75);

	/** Descriptor of the method length metric. */
	private final MetricDescriptor methodLengthMetric = new MetricDescriptor("Method Length",
			"The length of the longest method per file.");

	/** Descriptor for metric used to derive an assessment from the method length metric. */
	private final MetricDescriptor methodLengthAssessmentMetric = new MetricDescriptor("Method Length Assessment",
			"Assessment metric for the method length which measures what fraction of the code is part of "
					+ "long methods.");

	/** If the method length assessment metric should be based on SLOC or LOC. */
	@ConfigExposed(name = "Method Length Assessment is SLOC-Based", description = "Measure size for method length assessment in SLOC instead of LOC.")
	private boolean methodLengthAssessmentMetricSLOCBased = true;

	/** If the method length assessment metric should be aggregated by method. */
	@ConfigExposed(name = "Method Length Assessment is Method-Based", description = "Aggregate method length assessment by method instead of by file.")
	private boolean methodLengthAssessmentMetricMethodBased = true;

	/**
	 * Descriptor for findings created for long methods.
	 */
	private final FindingDescriptor methodLengthFinding = new FindingDescriptor("Long Method", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.AUTO,
			"Long lists of statements in functions, methods, static initializers, or as top-level code "
					+ "complicate both code understanding and modification, as often the entire statement"
					+ " sequence has to be understood before introducing changes. Shorter functions and "
					+ "methods and help when browsing the source code, as their names can act as a summary "
					+ "of the functionality and release the developer from reading the low-level implementation."
					+ "\n"
					+ "\n"
					+ "The best way to reduce the length is typically the extraction of smaller methods."
					+ " Often, inline comments already hint at good points for splitting a sequence of statements.");

	/**
	 * Thresholds used for nesting depth.
	 */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	/** Descriptor of the nesting depth metric. */
	private final MetricDescriptor nestingDepthMetric = new MetricDescriptor("Nesting Depth",
			"The deepest nesting per file.");

	/** Descriptor for metric used to derive an assessment from the nesting depth metric. */
	private final MetricDescriptor nestingDepthAssessmentMetric = new MetricDescriptor("Nesting Depth Assessment",
			"Assessment metric for the nesting depth which measures what fraction " + "of the code is part of deeply "
					+ "nested methods.");

	/** If the nesting depth assessment metric should be based on SLOC or LOC. */
	@ConfigExposed(name = "Nesting Depth Assessment is SLOC-Based", description = "Measure size for nesting depth assessment in SLOC instead of LOC.")
	private boolean nestingDepthAssessmentMetricSLOCBased = true;

	/** If the nesting depth assessment metric should be aggregated by method. */
	@ConfigExposed(name = "Nesting Depth Assessment is Method-Based", description = "Aggregate nesting depth assessment by method instead of by file.")
	private boolean nestingDepthAssessmentMetricMethodBased = true;

	/**
	 * Descriptor for findings created for deeply nested statements.
	 */
	private final FindingDescriptor nestingDepthFinding = new FindingDescriptor("Deep Nesting", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.AUTO,
			"Deep nesting of control structures, such as conditionals and loops, "
					+ "complicate the understanding of the context and conditions holding at the deeply "
					+ "nested statements. Often the end of each nested construct is not easy to spot.\n"
					+ "\n"
					+ "To resolve deep nesting, you can extract methods where the context is described in"
					+ " the method name and comment. Often deep nesting can also be reduced by merging "
					+ "conditional statements or by rephrasing positive conditionals to negative ones in "
					+ "combination with a return statement (early exit).");

	/**
	 * Thresholds used for cyclomatic complexity.
	 */
	@ConfigExposed(name = "Cyclomatic Complexity Thresholds", description = "Thresholds for cyclomatic complexity.")
	private NumericThresholds complexityThresholds = new NumericThresholds(10, 20);

	/** Descriptor of the cyclomatic complexity metric. */
	private final MetricDescriptor complexityMetric = new MetricDescriptor("Cyclomatic Complexity",
			"The deepest cyclomatic complexity per file.");

	/** Descriptor for the complexity assessment metric. */
	private final MetricDescriptor complexityAssessmentMetric = new MetricDescriptor("Cyclomatic Complexity Assessment",
			"Assessment for cyclomatic complexity per file.");

	/** If the complexity assessment metric should be based on SLOC or LOC. */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is SLOC-Based", description = "Measure size for cyclomatic complexity assessment in SLOC instead of LOC.")
	private boolean complexityAssessmentMetricSLOCBased = true;

	/** If the cyclomatic complexity assessment metric should be aggregated by method. */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is Method-Based", description = "Aggregate cyclomatic complexity assessment by method instead of by file.")
	private boolean complexityAssessmentMetricMethodBased = true;

	/**
	 * Descriptor for findings created for methods with high cyclomatic complexity.
	 */
	private final FindingDescriptor complexityFinding = new FindingDescriptor("High Cyclomatic Complexity",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.AUTO,
			"High cyclomatic complexity indicates methods with many control structures, such as "
					+ "conditionals and loops. These complicate the understanding of the method and "
					+ "require lots of test cases to cover properly.\n"
					+ "\n"
					+ "To resolve high complexity, you can extract methods for specific parts of the code.");

	/** Constructor. */
	public StructuringConfiguration() {
		// initialize propertyDescription for findings
		for (FindingDescriptor findingDescriptor : Arrays.asList(fileSizeFinding, methodLengthFinding,
				nestingDepthFinding, complexityFinding)) {
			// Gives each of the four finding descriptors the same "Value" property description, so
			// every structure finding carries its metric value under one key.
			findingDescriptor.setPropertyDescription("Value", "The actual value of the metric.");
		}

		// Runs after the finding descriptors are set up, so it sees them fully initialised.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Adds "files", "loc", "sloc" and the three structure metrics, together with their
		// assessment metrics, to the code metric schema.
		createStructuringMetrics(proxy.getCodeMetricSchema());

		// Adds the four finding descriptors under the "Metric Violations" category.
		createFindings(proxy);

		// Passes flags and thresholds from the current field values to the analysis through a
		// single trigger.
		createTriggers(proxy);
	}

	/**
	 * Creates triggers feeding the analysis
	 */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A single trigger runs StructuringAnalysis with parallel concurrency. All configuration
		// below is attached to it as string block parameters.
		TriggerBuilder metricsSynchronizer = new TriggerBuilder(StructuringAnalysis.class,
				ETriggerConcurrency.PARALLEL);

		// Booleans travel as "true" or "false" text. This pair picks how the longest statement
		// list is measured.
		metricsSynchronizer.addBlockParameter("longest-statement-list.sloc-based",
				Boolean.toString(methodLengthSLOCBased));
		metricsSynchronizer.addBlockParameter("longest-statement-list.statement-based",
				Boolean.toString(methodLengthNumberOfStatements));
		// Only the SLOC/LOC choice of each assessment reaches the trigger. The method-based flags
		// and fileSizeSLOCBased are used only in the schema and findings setup.
		metricsSynchronizer.addBlockParameter("lsl-assessment-sloc-based.value",
				Boolean.toString(methodLengthAssessmentMetricSLOCBased));
		metricsSynchronizer.addBlockParameter("nesting-assessment-sloc-based.value",
				Boolean.toString(nestingDepthAssessmentMetricSLOCBased));
		metricsSynchronizer.addBlockParameter("complexity-assessment-sloc-based.value",
				Boolean.toString(complexityAssessmentMetricSLOCBased));

		// Both "loc" and "sloc" get the same file size thresholds. So whichever unit
		// fileSizeSLOCBased selects, the analysis finds thresholds for it.
		addThresholds(metricsSynchronizer, LOC_METRIC, fileSizeThresholds);
		addThresholds(metricsSynchronizer, SLOC_METRIC, fileSizeThresholds);
		// The prefix "lsl" matches the metric name used in createStructuringMetrics. The keys
		// become "thresholds.lsl-red" and "thresholds.lsl-yellow".
		addThresholds(metricsSynchronizer, "lsl", methodLengthThresholds);
		addThresholds(metricsSynchronizer, "nesting", nestingDepthThresholds);
		addThresholds(metricsSynchronizer, "complexity", complexityThresholds);

		// The builder is handed over only after every parameter is added. Parameters added to it
		// later would not be part of this call.
		proxy.createTrigger(metricsSynchronizer);
	}

	/** Helper method to add thresholds to trigger. */
	private static void addThresholds(TriggerBuilder metricsSynchronizer, String attributeNamePrefix,
			NumericThresholds thresholds) {

		// Builds keys of the form "thresholds.<prefix>-red" and "-yellow". With prefix "nesting"
		// the red key is "thresholds.nesting-red". Integer.toString turns each threshold into its
		// decimal text.
		metricsSynchronizer.addBlockParameter("thresholds." + attributeNamePrefix + "-red",
				Integer.toString(thresholds.getRedThreshold()));
		metricsSynchronizer.addBlockParameter("thresholds." + attributeNamePrefix + "-yellow",
				Integer.toString(thresholds.getYellowThreshold()));
	}

	/** Helper method to register metrics. */
	private void createStructuringMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Unlike the metrics below, "files" reads from the "elements" index source under its own
		// name and is never hidden.
		schema.addMetric("files", schema.createMetricIndexSource("elements"), "Files", "Number of Files",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);
		// When disableLocMetrics is true, enabled becomes false and the metric is still
		// registered, but with HIDDEN added to its properties.
		createNumericMetric(LOC_METRIC, "Lines of Code", schema, EAggregation.SUM, !disableLocMetrics,
				EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);
		createNumericMetric(SLOC_METRIC, "Source Lines of Code", schema, EAggregation.SUM, !disableLocMetrics,
				EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);

		// Defaults to LOC and switches to SLOC when fileSizeSLOCBased is set. With the defaults
		// this gives "sloc".
		String fileSizeValueMetric = LOC_METRIC;
		if (fileSizeSLOCBased) {
			fileSizeValueMetric = SLOC_METRIC;
		}
		// File size has no method-based option, so its assessment is always derived from the value
		// metric and a size metric. With the defaults both are "sloc", and it registers as
		// "sloc-assessment".
		createAssessmentMetric(fileSizeValueMetric, fileSizeAssessmentMetric, fileSizeThresholds,
				fileSizeAssessmentMetricSLOCBased, schema);

		// The value metrics pass no properties. When their descriptor is disabled, the only
		// property they end up with is HIDDEN.
		createNumericMetric("lsl", "Longest Method Length", schema, EAggregation.MAX,
				methodLengthMetric.isMetricEnabled());
		// Either branch registers the result as "lsl-assessment". The method-based variant reads
		// it from the "lsl-method-assessment" index source.
		createAssessmentMetricWithMethodAggregation("lsl", methodLengthAssessmentMetric, methodLengthThresholds,
				methodLengthAssessmentMetricSLOCBased, methodLengthAssessmentMetricMethodBased, "lsl-method-assessment",
				schema);

		createNumericMetric("nesting", "Maximum Nesting Depth", schema, EAggregation.MAX,
				nestingDepthMetric.isMetricEnabled());
		createAssessmentMetricWithMethodAggregation("nesting", nestingDepthAssessmentMetric, nestingDepthThresholds,
				nestingDepthAssessmentMetricSLOCBased, nestingDepthAssessmentMetricMethodBased,
				"nesting-method-assessment", schema);

		createNumericMetric("complexity", "Maximum Cyclomatic Complexity", schema, EAggregation.MAX,
				complexityMetric.isMetricEnabled());
		createAssessmentMetricWithMethodAggregation("complexity", complexityAssessmentMetric, complexityThresholds,
				complexityAssessmentMetricSLOCBased, complexityAssessmentMetricMethodBased,
				"complexity-method-assessment", schema);
	}

	/**
	 * Creates an assessment metric which is either on method or file level, depending on the given parameters.
	 */
	private static void createAssessmentMetricWithMethodAggregation(String valueMetric,
			MetricDescriptor assessmentMetric, NumericThresholds thresholds, boolean sizeIsSLOCBased,
			boolean useMethodBasedMetric, String methodBasedMetricName, MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Both conditions must hold for the method-based source. A disabled descriptor falls to
		// the else branch, where createAssessmentMetric returns at once, so nothing is registered.
		if (assessmentMetric.isMetricEnabled() && useMethodBasedMetric) {
			// The method-based variant sums assessment values already present in the named index
			// source. The thresholds and size flag are not used on this path.
			schema.addMetric(valueMetric + "-assessment", schema.createMetricIndexSource(methodBasedMetricName),
					assessmentMetric.getName(), assessmentMetric.getDescription(), EMetricValueType.ASSESSMENT,
					EAggregation.SUM);
		} else {
			// Enabled but not method-based: the assessment is derived from the value metric, the
			// thresholds and a LOC or SLOC size metric.
			createAssessmentMetric(valueMetric, assessmentMetric, thresholds, sizeIsSLOCBased, schema);
		}
	}

	/**
	 * Creates an assessment metric. It is only created if the assessment metric is enabled.
	 */
	private static void createAssessmentMetric(String valueMetric, MetricDescriptor assessmentMetric,
			NumericThresholds thresholds, boolean sizeIsSLOCBased, MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		// Guard for disabled descriptors. Without it, a disabled assessment would still be added
		// to the schema.
		if (!assessmentMetric.isMetricEnabled()) {
			return;
		}
		// Green spans from -1.0 up to the yellow threshold, and yellow spans from there up to the
		// red threshold. No range is listed above red.
		AssessedRange[] ranges = { new AssessedRange(-1.0, thresholds.getYellowThreshold(), ETrafficLightColor.GREEN),
				new AssessedRange(thresholds.getYellowThreshold(), thresholds.getRedThreshold(),
						ETrafficLightColor.YELLOW) };

		// The literal "loc" and "sloc" equal LOC_METRIC and SLOC_METRIC. When sizeIsSLOCBased is
		// true, the size weight comes from "sloc".
		String sizeMetric = "loc";
		if (sizeIsSLOCBased) {
			sizeMetric = "sloc";
		}

		// The name is always valueMetric plus "-assessment", for example "nesting-assessment". It
		// is a summed assessment built from the value metric, the size metric and the ranges.
		schema.addMetric(valueMetric + "-assessment",
				schema.createAssessmentMetricSource(valueMetric, sizeMetric, ranges), assessmentMetric.getName(),
				assessmentMetric.getDescription(), EMetricValueType.ASSESSMENT, EAggregation.SUM);
	}

	/** Creates a numeric metric. Hidden if not enabled. */
	private static void createNumericMetric(String name, String displayName, MetricSchemaProxy schema,
			EAggregation aggregation, boolean enabled, EMetricProperty... properties)
			throws ProjectConfigurationException {
		// Disabled metrics are still added to the schema, just marked HIDDEN, so their names stay
		// defined.
		if (!enabled) {
			// copyOf returns a new array one slot longer, so the caller's varargs array is left
			// unchanged. For "loc" the two properties SIZE_METRIC and QUALITY_NEUTRAL grow to
			// three, and for "lsl" an empty array grows to one.
			properties = Arrays.copyOf(properties, properties.length + 1);
			// Fills the new last slot, which is the only one copyOf left as null.
			properties[properties.length - 1] = EMetricProperty.HIDDEN;
		}
		// The metric name doubles as its index source name, and the display name doubles as its
		// description.
		schema.addMetric(name, schema.createMetricIndexSource(name), displayName, displayName, EMetricValueType.NUMERIC,
				aggregation, properties);
	}

	/** Helper method to register findings. */
	private void createFindings(ProjectCreationProxy proxy) {

		// Matches the unit picked for the file size assessment value metric: "LoC" by default, or
		// "SLOC" when fileSizeSLOCBased is set.
		String fileSizeFindingsGroup = "LoC";
		if (fileSizeSLOCBased) {
			// Upper-casing "sloc" gives the group name "SLOC".
			fileSizeFindingsGroup = SLOC_METRIC.toUpperCase();
		}

		// All four findings share the "Metric Violations" category and differ only in group name.
		// Only the file size group depends on a setting.
		proxy.addFindingsSchemaEntry("Metric Violations", fileSizeFindingsGroup, fileSizeFinding);
		proxy.addFindingsSchemaEntry("Metric Violations", "LSL", methodLengthFinding);
		proxy.addFindingsSchemaEntry("Metric Violations", "Nesting Depth", nestingDepthFinding);
		proxy.addFindingsSchemaEntry("Metric Violations", "Cyclomatic Complexity", complexityFinding);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Always true, regardless of languages or settings.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// If the project has no code language, only the LOC switch is offered, and it is forced
		// on. The method returns before any quality indicator or analysis group is registered.
		if (IndexBasedAnalysisConstants.containsCodeLanguage(languages) == false) {
			// Set before the option is registered, so createStructuringMetrics later hides "loc"
			// and "sloc" for this instance.
			disableLocMetrics = true;

			template.registerGlobalOption(getOptionForField("disableLocMetrics"));

			return;
		}

		// Applies only when COBOL is the single language. multiply(2) changes, in place, the same
		// objects that createTriggers and createAssessmentMetric read, so the doubled values reach
		// them if they run after this.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			// COBOL-only projects use doubled method length and file size thresholds.
			methodLengthThresholds.multiply(2);
			fileSizeThresholds.multiply(2);
		}

		// Java evaluates the arguments left to right. So the file size, method length and nesting
		// depth groups are each registered with the template before the "Structure" indicator that
		// bundles them.
		template.registerQualityIndicatorTemplate(
				new QualityIndicatorTemplate("Structure", registerFileSize(template), registerMethodLength(template),
						registerNestingDepth(template)));

		// Cyclomatic complexity is registered as an analysis group but is not part of the
		// "Structure" indicator. Its returned group is not used.
		registerCyclomaticComplexity(template);
	}

	/**
	 * Creates Quality Indicator "File Size" with depending metrics, findings and options.
	 */
	private AnalysisGroupDescriptor registerFileSize(ConfigurationTemplate template) {
		// File size has no separate value metric descriptor, so the group starts with its
		// assessment metric. Each string is the name of a field declared above, so renaming a
		// field means changing its string here as well.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(FILE_SIZE_ANALYSIS_GROUP_NAME,
				fileSizeAssessmentMetric, getOptionForField("fileSizeAssessmentMetricSLOCBased"), fileSizeFinding,
				getOptionForField("fileSizeThresholds"), getOptionForField("fileSizeSLOCBased"));
		// Registered here, before the caller builds its indicator template from the returned
		// group.
		template.registerAnalysisGroup(group);
		return group;
	}

	/**
	 * Creates Quality Indicator "Method Length" with depending metrics, findings and options.
	 */
	private AnalysisGroupDescriptor registerMethodLength(ConfigurationTemplate template) {
		// Unlike nesting depth and complexity, this group also carries the SLOC and statements
		// options that choose how method length is measured.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(METHOD_LENGTH_ANALYSIS_GROUP_NAME, methodLengthMetric,
				methodLengthAssessmentMetric, getOptionForField("methodLengthAssessmentMetricMethodBased"),
				getOptionForField("methodLengthAssessmentMetricSLOCBased"), methodLengthFinding,
				getOptionForField("methodLengthThresholds"), getOptionForField("methodLengthSLOCBased"),
				getOptionForField("methodLengthNumberOfStatements"));
		template.registerAnalysisGroup(group);
		return group;
	}

	/**
	 * Creates Quality Indicator "Nesting Depth" with depending metrics, findings and options.
	 */
	private AnalysisGroupDescriptor registerNestingDepth(ConfigurationTemplate template) {
		// Carries the nesting metric, its assessment, both assessment flags, the finding and the
		// thresholds. There is no unit option because nesting is a depth, not a size.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(NESTING_DEPTH_ANALYSIS_GROUP_NAME, nestingDepthMetric,
				nestingDepthAssessmentMetric, getOptionForField("nestingDepthAssessmentMetricMethodBased"),
				getOptionForField("nestingDepthAssessmentMetricSLOCBased"), nestingDepthFinding,
				getOptionForField("nestingDepthThresholds"));
		template.registerAnalysisGroup(group);
		return group;
	}

	/**
	 * Creates Quality Indicator "Cyclomatic Complexity" with depending metrics, findings and options.
	 */
	private AnalysisGroupDescriptor registerCyclomaticComplexity(ConfigurationTemplate template) {
		// Same layout as nesting depth, built from the complexity descriptors and options.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(COMPLEXITY_ANALYSIS_GROUP_NAME, complexityMetric,
				complexityAssessmentMetric, getOptionForField("complexityAssessmentMetricMethodBased"),
				getOptionForField("complexityAssessmentMetricSLOCBased"), complexityFinding,
				getOptionForField("complexityThresholds"));
		// This group is registered on the template directly, since no indicator template includes
		// it.
		template.registerAnalysisGroup(group);
		return group;
	}
}
