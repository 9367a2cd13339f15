/*
 * Parses every added or changed report into import infos and stores them in the parsed report
 * index. It also removes parsed entries for deleted reports, can add method usage count deltas,
 * and records a processing status for the commit. The framework fills the annotated fields and
 * calls setReportContent before process runs. Each report path gets its own parser from the
 * factory, set up with the read-only indexes. Its infos get the commit timestamp and the report
 * partition, then all are written in one setValues call. Status is recorded on both success and
 * failure, and any failure is rethrown.
 */
package com.melnevo.index.report;

import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses new versions of the report content and stores the results in the
 * index.
 */
@ASolmeRioProcessor
public class AnalysisReportIntegrator extends SolmeRioProcessorBase {

	/** The reports which should get persisted. */
	private ReportContentIndex reportContentIndex;

	/** The previous version of the report contents. */
	private ReportContentIndex previousReportContentIndex;

	/** The report content delta. */
	private KeyDelta reportContentDelta;

	/** Whether or not usage data should be integrated. */
	@ASolmeRioFieldParameter(parameter = "integrate-usage-data", attribute = "value")
	public boolean integrateUsageData;

	/** The commit descriptor. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The path lookup index. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** The type index. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index")
	public TypeIndex typeIndex;

	/** The document index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex tokenElementIndex;

	/** The binary element index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index")
	public BinaryElementIndex binaryElementIndex;

	/** The ABAP method mapping index. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "r-index")
	public AbapScovMethodMappingIndex mappingIndex;

	/** The external findings groups descriptions index. */
	@ASolmeRioFieldParameter(parameter = "external-findings-groups-descriptions", attribute = "r-global")
	public ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/** The parsed report index. */
	@ASolmeRioFieldParameter(parameter = "parsed-report-content", attribute = "rw-index")
	public ParsedReportIndex parsedReportIndex;

	/** The method usage count index. */
	@ASolmeRioFieldParameter(parameter = "method-usage-count", attribute = "rw-index")
	public MethodUsageCountIndex usageCountIndex;

	/** The external analysis status index. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Sets the report content.
	 * 
	 * @param index         the index
	 * @param previousIndex the previous report content index.
	 * @param delta         the report content delta.
	 */
	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(
			@ASolmeRioAttribute(name = "r-index") ReportContentIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") ReportContentIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The annotation requires exactly one report-content parameter, and process reads all
		// three values without null checks.
		this.reportContentIndex = index;
		this.previousReportContentIndex = previousIndex;
		this.reportContentDelta = delta;
	}

	@Override
	public Void process() throws SolmeRioException {

		// Only added or changed keys are parsed here; deleted keys are handled after the loop.
		List<String> changedPaths = reportContentDelta
				.getAddedOrChangedKeysAsStrings();

		// The loop pairs contents.get(i) with changedPaths.get(i), so it relies on one value per
		// key, returned in key order.
		List<ReportContent> contents = reportContentIndex
				.getValues(changedPaths);

		try {
			// Results are gathered first so the index gets one write. A report whose parse fails
			// is not added, so its earlier parsed entry is neither replaced nor removed.
			PairList<String, ExternalAnalysisImportInfos> parsedReports = new PairList<>();
			for (int i = 0; i < changedPaths.size(); i++) {
				parseReport(changedPaths.get(i), contents.get(i),
						parsedReports);
			}

			// Skips the remove call when nothing was deleted.
			if (!reportContentDelta.getDeletedKeys().isEmpty()) {
				parsedReportIndex
						.removeValues(reportContentDelta.getDeletedKeysAsStrings());
			}
			// Empty when there were no changes or every parse failed, so no write is made then.
			if (!parsedReports.isEmpty()) {
				parsedReportIndex.setValues(parsedReports);
			}

			// A null error marks the queued step as successful.
			reportStatus(null, contents);

			return null;
		} catch (Throwable t) {
			// Status is written before rethrowing. If reportStatus itself throws, that exception
			// propagates instead of t.
			reportStatus(t, contents);
			throw t;
		}
	}

	/**
	 * Covers every changed report content, including ones whose parsing failed and was only
	 * logged.
	 */
	private void reportStatus(Throwable error, List<ReportContent> contents)
			throws StorageException {
		ExternalAnalysisStatusInfo status = new ExternalAnalysisStatusInfo(
				commit, false);
		EnumSet<EReportFormat> formats = EnumSet.noneOf(EReportFormat.class);
		for (ReportContent content : contents) {
			// Reports without a partition are listed under the default partition.
			status.addPartition(content.getPartition()
					.orElse(AnalysisReportPersister.DEFAULT_PARTITION));
			// The EnumSet drops duplicates and lists formats in enum order. For example, contents
			// with formats X, X, Y give one message naming X and Y once each.
			formats.add(content.getFormat());
		}

		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.QUEUED, error == null);
		step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		if (error != null) {
			// String concatenation turns a null exception message into "Fatal: null".
			step.addMessage("Fatal: " + error.getMessage());
		}
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}

	/** Parses a report from a ReportContent resource. */
	private void parseReport(String reportPath, ReportContent reportContent,
			PairList<String, ExternalAnalysisImportInfos> parsedReports)
			throws StorageException {

		// A new parser per report keeps parse state apart. That same instance is later asked for
		// infos and usage deltas.
		IReportParser parser = createAndInitParser(reportContent.getFormat());

		try {
			parser.parse(reportContent.getContent(), Optional.of(reportPath));
			ExternalAnalysisImportInfos infos = parser.getInfos();

			// Line coverage infos take the commit timestamp, overwriting whatever the parser set.
			for (ExternalAnalysisImportInfoLineCoverage info : infos
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				info.getData().setTimestamp(this.commit.getTimestamp());
			}

			for (ExternalAnalysisImportInfo<?> info : infos.getInfos()) {
				// Infos keep their own partition when the report content has none.
				reportContent.getPartition().ifPresent(info::setPartition);
			}

			parsedReports.add(reportPath, infos);
		} catch (ReportParserException e) {
			// Only ReportParserException is caught here, so the other reports still get parsed.
			// Any other exception ends the whole run through the catch in process.
			getLogger().error(
					"Failed parsing " + reportPath + ": " + e.getMessage(),
					e);
			// Returning here skips usage integration for the failed report.
			return;
		}
		// Runs only when parsing succeeded, so usage deltas are extracted only from a parser
		// whose parse call completed.
		integrateUsageDataIfEnabled(reportPath, parser);
	}

	private void integrateUsageDataIfEnabled(String reportPath,
			IReportParser parser) throws StorageException {
		if (this.integrateUsageData
				&& parser instanceof IUsageDataProvider) {
			try {
				// Returns null for a report that is new in this revision. The parser then gets an
				// empty Optional and computes deltas against no earlier content.
				ReportContent oldReportContent = previousReportContentIndex
						.getValue(reportPath);
				// The cast is guarded by the instanceof check above.
				PairList<MethodLocation, Long> locationAndDeltas = (
						(IUsageDataProvider) parser)
								.extractUsageDataDelta(Optional
										.ofNullable(oldReportContent)
										.map(ReportContent::getContent));
				// Deltas are added to the stored counts, not set, so counts build up across
				// revisions.
				usageCountIndex.addUsageCountDeltas(locationAndDeltas);
			} catch (ReportParserException e) {
				// A failure here is only logged. The parsed report was already added to
				// parsedReports and is still stored.
				getLogger().error(
						"Failed parsing old report when persisting usage data usage data for "
								+ reportPath + ": " + e.getMessage(),
						e);
			}
		}
	}

	/** Creates a parser for a given report format and initializes it. */
	private IReportParser createAndInitParser(EReportFormat format) {
		// The factory picks the parser type from the report format.
		IReportParser parser = ReportParserFactory.createParser(format);
		parser.init(getLogger(), tokenElementIndex, binaryElementIndex,
				pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex);

		// Only parsers that handle ABAP scov get the method mapping index; others never receive
		// it.
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser)
					.setAbapScovMethodMappingIndex(mappingIndex);
		}

		return parser;
	}
}
