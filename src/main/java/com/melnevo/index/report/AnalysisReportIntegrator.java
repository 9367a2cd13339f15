/*
 * Parses the external analysis reports that were added or changed in the current commit and stores
 * the results in the parsed-report index, keyed by report path. setReportContent must run before
 * process, because process reads the current content index, the previous content index and the key
 * delta it supplies. Each report gets a parser chosen by its format and wired to the read-only
 * indices. Line-coverage entries get the commit timestamp, and every entry gets the report's
 * partition. Reports whose keys were deleted are removed from the parsed index, and usage counts
 * can optionally be updated from old and new content.
 */
package com.melnevo.index.report;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IExternalFindingGroupParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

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

/**
 * Processor to integrate external analysis reports into all indices.
 */
@ASolmeRioProcessor
public class AnalysisReportIntegrator extends SolmeRioProcessorBase {

	/** The updated report content index. */
	private ReportContentIndex reportContentIndex;

	/** The previous report content index. */
	private ReportContentIndex previousReportContentIndex;

	/** Delta of report content index. */
	private KeyDelta reportContentDelta;

	/** Flag to enable updating the method usage counts. */
	@ASolmeRioFieldParameter(parameter = "integrate-usage-data", attribute = "value")
	public boolean integrateUsageData;

	/** The commit of the current revision. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** Path lookup index. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index")
	public PathLookupIndex pathLookupIndex;

	/** Type index */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index")
	public TypeIndex typeIndex;

	/** Token content. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index")
	public TokenElementIndex tokenElementIndex;

	/** Binary content */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index")
	public BinaryElementIndex binaryElementIndex;

	/** Abap mapping. */
	@ASolmeRioFieldParameter(parameter = "abap-method-mappings", attribute = "r-index")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Findings descriptions and groups. */
	@ASolmeRioFieldParameter(parameter = "external-findings-groups-descriptions", attribute = "r-global")
	public ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/** Parsed report content. */
	@ASolmeRioFieldParameter(parameter = "parsed-report-content", attribute = "rw-index")
	public ParsedReportIndex parsedReportIndex;

	/** Method usage count index. */
	@ASolmeRioFieldParameter(parameter = "method-usage-count", attribute = "rw-index")
	public MethodUsageCountIndex usageCountIndex;

	/** Report Content parameter. */
	@ASolmeRioParameter(name = "report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(
			@ASolmeRioAttribute(name = "r-index") ReportContentIndex reportContentIndex,
			@ASolmeRioAttribute(name = "r-prev-index") ReportContentIndex previousReportContentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta reportContentDelta) {
		// These three values are kept only in fields, so process depends on this parameter having
		// been set first.
		this.reportContentIndex = reportContentIndex;
		this.previousReportContentIndex = previousReportContentIndex;
		this.reportContentDelta = reportContentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Only added or changed keys are parsed; unchanged reports keep whatever parsed value they
		// already have.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		// The loop pairs entries by position, so it relies on getValues returning one content per
		// requested path in the same order.
		List<ReportContent> contents = reportContentIndex.getValues(changedPaths);

		// Results are collected here and written in a single setValues call after every changed
		// report has been handled.
		PairList<String, ExternalAnalysisImportInfos> parsedReports = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			String reportPath = changedPaths.get(i);
			ReportContent reportContent = contents.get(i);
			parseReport(reportPath, reportContent, parsedReports);
		}

		// Deletions are applied separately from additions, and the remove call is skipped when the
		// delta has no deleted keys.
		if (!reportContentDelta.getDeletedKeys().isEmpty()) {
			parsedReportIndex.removeValues(reportContentDelta.getDeletedKeysAsStrings());
		}

		// The write is skipped when nothing parsed, for example when the delta only deletes or
		// every parse failed.
		if (!parsedReports.isEmpty()) {
			parsedReportIndex.setValues(parsedReports);
		}
		return null;
	}

	private void parseReport(String reportPath, ReportContent reportContent,
			PairList<String, ExternalAnalysisImportInfos> parsedReports) throws StorageException {
		// The parser is created outside the try block, so only ReportParserException from parsing
		// is caught and logged below.
		IReportParser parser = createAndInitParser(reportContent.getFormat());
		try {
			parser.parse(reportContent.getContent(), Optional.of(reportPath));
			ExternalAnalysisImportInfos infos = parser.getInfos();
			for (ExternalAnalysisImportInfoLineCoverage externalAnalysisImportInfoLineCoverage : infos
					.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
				// Coverage data is stamped with the commit's timestamp, not with any time taken
				// from the report itself.
				externalAnalysisImportInfoLineCoverage.getData().setTimestamp(commit.getTimestamp());
			}

			for (ExternalAnalysisImportInfo<?> info: infos.getInfos()) {
				// A report without a partition sets null on every info.
				info.setPartition(reportContent.getPartition().orElse(null));
			}
			// An entry is added only after parsing and both stamping loops finish, so a failed
			// report never adds a partial result.
			parsedReports.add(reportPath, infos);
		} catch (ReportParserException e) {
			getLogger().error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
			// The early return skips usage integration for a report that failed to parse, and that
			// report gets no new parsed entry.
			return;
		}

		// Runs only when parsing succeeded; the usage delta is computed by the parser from the
		// old and new content.
		integrateUsageDataIfEnabled(reportPath, parser);
	}

	private void integrateUsageDataIfEnabled(String reportPath, IReportParser parser) throws StorageException {
		// Usage counts change only when the flag is set and the parser also implements
		// IUsageDataProvider.
		if (!integrateUsageData || !(parser instanceof IUsageDataProvider)) {
			return;
		}
		try {
			// A newly added report has no previous content, so the value may be null and becomes
			// an empty Optional below.
			ReportContent oldReportContent = previousReportContentIndex.getValue(reportPath);
			PairList<MethodLocation, Long> locationAndDeltas = ((IUsageDataProvider) parser)
					.extractUsageDataDelta(Optional.ofNullable(oldReportContent).map(x -> x.getContent()));
			// The result is a list of deltas, not totals, so the index adds each count change to
			// the stored counts.
			usageCountIndex.addUsageCountDeltas(locationAndDeltas);
		} catch (ReportParserException e) {
			// A failure here is only logged; the parsed report added earlier stays in the results.
			getLogger().error(
					"Failed parsing old report when persisting usage data usage data for " + reportPath + ": "
							+ e.getMessage(),
					e);
		}
	}

	/** Creates, initializes, and returns a parser for the given format */
	private IReportParser createAndInitParser(EReportFormat format) {
		IReportParser parser = ReportParserFactory.createParser(format);
		// Every parser gets the shared indices through init before any extra setter runs.
		parser.init(getLogger(), tokenElementIndex, binaryElementIndex, pathLookupIndex, typeIndex);
		// The ABAP method mapping index is handed only to parsers that declare they need it.
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser).setAbapScovMethodMappingIndex(mappingIndex);
		}
		// Likewise, only parsers implementing IExternalFindingGroupParser receive the global
		// findings group and description index.
		if (parser instanceof IExternalFindingGroupParser) {
			((IExternalFindingGroupParser) parser)
					.setExternalFindingsGroupDescriptionIndex(externalFindingsGroupDescriptionIndex);
		}
		return parser;
	}
}
