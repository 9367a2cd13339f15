/*
 * Produces realtime findings for C# token elements by running RAËX over them and parsing its
 * report. The base class calls executeLint with a batch of elements and then passes the returned
 * report text to parseReport. Before the run, executeRaex writes a rules file that lists the
 * enabled RAËX rule IDs from the findings schema. It hands that file, a temp file factory and a
 * disk writer to RaexExecutor and returns the report content. parseReport uses the index fields to
 * resolve report entries to files and groups the resulting findings by uniform path.
 */
package com.melnevo.index.findings.raex;

import com.melnevo.index.findings.FileToDiskWriter;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.report.parser.RaexWarningsParser;
import com.melnevo.index.report.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Loads findings for C# files by executing RAËX.
 */
public class RaexFindingsSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read-only type information, passed to the report parser together with the base class's
	 * indexes.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	/**
	 * Limits this synchronizer to the file extensions that the C# language constant declares.
	 */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = Set.of(ELanguage.CS.getFileExtensions());

	public RaexFindingsSynchronizer() {
		super("RAËX", SUPPORTED_FILE_EXTENSIONS);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// I/O failures and engine failures are both rewrapped, so the message names every uniform
		// path in the batch. A normal return always carries a report.
		try {
			return Optional.of(executeRaex(tokenElements));
		} catch (IOException | SolmeRioException e) {
			throw new SolmeRioException(getErrorMessage(tokenElements), e);
		}
	}

	private static String getErrorMessage(List<TokenElementInfo> tokenElementInfos) {
		return "Failed to execute RAËX for " + CollectionUtils.map(tokenElementInfos,
				BasicTokenElementInfo::getUniformPath);
	}

	private String executeRaex(List<TokenElementInfo> tokenElements) throws SolmeRioException, IOException {
		TempFileFactory tempFileFactory = getTempFileFactory();
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getTempFileFactory());
		// The rule file is written before the executor is built. It is null when no schema exists
		// or the write failed, and the executor receives it as it is.
		RaexExecutor raexExecutor = new RaexExecutor(tempFileFactory, tokenElements, fileToDiskWriter, writeRuleFile(tempFileFactory));
		raexExecutor.execute();
		// The report is read only after execute returns, so its content comes from this run.
		return raexExecutor.getReportFileContent();
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		RaexWarningsParser raexWarningsParser = new RaexWarningsParser(
				EnumSet.of(EAnalysisTool.SONAR_LINT, EAnalysisTool.STYLECOP));
		// init must run before parsing. The null arguments leave those parser inputs unset.
		raexWarningsParser.init(contentIndex, tokenElementLineInfoIndex, null, pathLookupIndex, typeIndex, null, null,
				null);
		ListMap<String, IndexFinding> findings = new ListMap<>();
		try {
			raexWarningsParser.parseStringReport(report, null);
			// Only findings-type import infos are kept, and every other info kind the parser
			// collects is ignored.
			List<ExternalAnalysisImportInfoFindings> analysisImportInfos = raexWarningsParser.getInfos()
					.filterByType(ExternalAnalysisImportInfoFindings.class);

			// flatten and convert to findings
			for (ExternalAnalysisImportInfoFindings analysisImportInfo : analysisImportInfos) {
				// Each finding is converted to its realtime form and appended under its info's
				// uniform path, so several infos for one path accumulate in a single list.
				findings.addAll(analysisImportInfo.getUniformPath(), analysisImportInfo.getData().stream()
						.map(IndexFinding::asRealtimeFinding).collect(Collectors.toList()));
			}
		} catch (ReportParserException e) {
			// A malformed report is logged, not thrown. Conversion only happens after parsing
			// succeeds, so the caller then gets an empty map.
			LOGGER.error(e, e);
		}
		return findings;
	}

	private CanonicalFile writeRuleFile(TempFileFactory tempFileFactory) {
		try {
			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema();
			// Without a schema no rules file is written, and null is returned.
			if (findingsSchema == null) {
				return null;
			}

			// Each enabled finding type contributes one line. For example, enabled IDs RAËX/A and
			// RAËX/B give the text A, newline, B.
			String enabledRules = findingsSchema.getKeySet().stream().filter(findingsSchema::isEnabled)
					.map(RaexFindingsSynchronizer::getToolIdFromFindingTypeId).collect(Collectors.joining("\n"));

			CanonicalFile rulesFile = tempFileFactory.getTempFile("", "rules.txt");
			FileSystemUtils.writeFile(rulesFile, enabledRules);
			return rulesFile;
		} catch (StorageException | IOException e) {
			// A failure here means the run goes ahead without a rules file instead of aborting.
			LOGGER.warn("Could not write a rules file for RAËX", e);
			return null;
		}
	}

	private static String getToolIdFromFindingTypeId(String findingTypeId) {
		String raexRulePrefix = "RAËX/";
		// Strips the tool prefix, so RAËX/X1 becomes X1. IDs of other tools map to null.
		if (StringUtils.startsWithOneOf(findingTypeId, raexRulePrefix)) {
			return StringUtils.stripPrefix(findingTypeId, raexRulePrefix);
		}
		return null;
	}
}
