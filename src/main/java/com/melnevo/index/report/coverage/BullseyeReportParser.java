package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parser for line coverage reports of Bullseye C/C++ coverage tool. Reports have to be exported in
 * XML format.
 */
public class BullseyeReportParser extends CoverageReportParserBase {

	/** Handles parsing of Bullseye XML coverage reports. */
	private BullseyeReportHandler reportHandler;

	/**
	 * Object that handles the processing of line coverage info. The report parser usually calls
	 * {@link CoverageInfoRetriever#getOrCreateLineCoverageInfo(String)} with the uniform path of the
	 * currently parsed file and adds the coverage information for some lines to the returned {@link LineCoverageInfo}
	 * instance.
	 */
	private CoverageInfoRetriever lineCoverageInfoRetriever;

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String content, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			lineCoverageInfoRetriever = coverageInfoRetriever;
			// The handler is reused across calls, so probes from several reports accumulate in one
			// handler.
			if (reportHandler == null) {
				reportHandler = new BullseyeReportHandler(getLogger());
			}
			// The retriever is set before parsing so later conversion writes into the same
			// retriever passed here.
			XMLUtils.parseSAX(XMLUtils.toInputSource(content), reportHandler);
		} catch (SAXException e) {
			throw new ReportParserException(
					"Error parsing Bullseye report. Please check if report is a valid Bullseye XML report. " +
							"Beginning of uploaded report: '"
							+ StringUtils.getBeginning(content, 200) + "' Error: " + e.toString(),
					e);
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Conversion relies on probes collected by parseCoverageReport; calling it earlier is a
		// usage error.
		if (reportHandler == null) {
			throw new IllegalStateException("Must parse report first");
		}
		for (String file : reportHandler.getFiles()) {
			importCoverage(file);
		}
		return super.convertToImportInfos();
	}

	/** Writes {@link LineCoverageInfo#addLineCoverage(int, ELineCoverage)}. */
	private void importCoverage(String filePath) throws StorageException {
		// Files from the report that do not map to a known uniform path are skipped silently.
		Optional<String> uniformPath = resolvePath(filePath);
		if (!uniformPath.isPresent()) {
			return;
		}

		TokenElementInfo fileElement = tokenElementIndex.getValue(uniformPath.get());

		// Only statements and methods are considered; other entity types never receive coverage
		// from this parser.
		EnumSet<EShallowEntityType> types = EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD);
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listEntitiesOfTypes(fileElement.getShallowEntitiesWithoutPreprocessorTokens(), types);

		for (ShallowEntity entity : entities) {
			processEntity(uniformPath.get(), filePath, entity);
		}
	}

	/** Add all coverage infos for the given entity found in the Bullseye coverage report */
	private void processEntity(String uniformPath, String filePath, ShallowEntity entity) {
		BullseyeReportHandler.Probe probe = reportHandler.getProbe(filePath, entity);

		if (probe != null) {
			processWithOwnProbe(uniformPath, entity, probe);
		} else {
			processEntityWithoutOwnProbe(uniformPath, filePath, entity);
		}
	}

	/** Retrieves the line coverage for a found function probe */
	private ELineCoverage getLineCoverageForFunction(BullseyeReportHandler.Probe functionProbe) {
		switch (functionProbe.getProbeEvent()) {
		case FULL:
			return ELineCoverage.FULLY_COVERED;
		case NONE:
			return ELineCoverage.NOT_COVERED;
		default:
			// TRUE or FALSE are decision events, and a null event also lands here; both count as
			// not covered.
			getLogger().error("Unexpected probe event for function: " + functionProbe);
			return ELineCoverage.NOT_COVERED;
		}
	}

	/** Retrieves the line coverage for a found decision probe */
	private static ELineCoverage getLineCoverageForDecision(BullseyeReportHandler.Probe decisionProbe) {
		switch (decisionProbe.getProbeEvent()) {
		case FULL:
		// A decision that was true at least once counts its body as covered, since the body runs
		// on the true branch.
		case TRUE:
			return ELineCoverage.FULLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}

	/**
	 * Retrieves the line coverage for an else statement from the probe of the preceding if.
	 */
	private static ELineCoverage getLineCoverageForElse(BullseyeReportHandler.Probe ifProbe) {
		switch (ifProbe.getProbeEvent()) {
		case FULL:
		// An else body runs when the if condition is false, so FALSE or FULL on the if probe marks
		// the else as covered.
		case FALSE:
			return ELineCoverage.FULLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}

	/**
	 * Processes the given statement that does not have its own probe inside the Bullseye report, using the probe of
	 * its parent or, for else branches, of the preceding if.
	 */
	private void processEntityWithoutOwnProbe(String uniformPath, String filePath, ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		// A top-level entity with neither its own probe nor a parent gets no coverage at all.
		if (parent == null) {
			return;
		}

		BullseyeReportHandler.Probe probe = reportHandler.getProbe(filePath, parent);

		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);

		if (probe != null) {
			if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.FUNCTION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
			} else if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.DECISION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForDecision(probe));
			}
		} else if (parent.getSubtype().equals("else")) {
			ShallowEntity ifEntity = getPredecessor(parent);
			if (ifEntity == null) {
				getLogger().error("No predecessor found for else " + parent);
				return;
			}
			probe = reportHandler.getProbe(filePath, ifEntity);
			if (probe != null) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForElse(probe));
			}
		}
	}

	/** Returns the sibling that precedes the given entity, or null if there is none. */
	private static ShallowEntity getPredecessor(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();

		if (parent != null) {
			List<ShallowEntity> siblings = parent.getChildren();
			for (int i = 0; i < siblings.size(); i++) {
				// Identity comparison finds the exact entity object; the first child has no
				// predecessor and yields null.
				if (siblings.get(i) == entity && i > 0) {
					return siblings.get(i - 1);
				}
			}
		}

		return null;
	}

	/**
	 * Processes a probe found inside the given entity.
	 */
	private void processWithOwnProbe(String uniformPath, ShallowEntity entity, BullseyeReportHandler.Probe probe) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);

		if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.DECISION) {
			switch (probe.getProbeEvent()) {
			case FULL:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
				break;
			case NONE:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.NOT_COVERED);
				break;
			default:
				// TRUE or FALSE alone means only one outcome occurred, so the decision line is
				// partially covered; a null event also ends here.
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.PARTIALLY_COVERED);
				break;
			}
		} else if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.FUNCTION) {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
		}
	}

	/** Writes {@link LineCoverageInfo#addLineCoverage(int, ELineCoverage)}. */
	private static void addLineCoverage(LineCoverageInfo lineCoverageInfo, ShallowEntity entity,
			ELineCoverage coverage) {
		// The coverable lines of the entity are computed for C++, so lines without code inside the
		// entity receive no value.
		for (int line : CoverableLineUtils.determineLinesFromEntities(ELanguage.CPP, Collections.singleton(entity))) {
			lineCoverageInfo.addLineCoverage(line, coverage);
		}
	}

}
