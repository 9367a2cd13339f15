package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;
import eu.galriro.solmerio.engine.testgap.scope.traces.abap.AbapTraceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Parser for SAP ABAP coverage (SCOV) reports: the XML table dump of the SCOV trace with the
 * execution count of each processing block (method, form, event, ...). The blocks are mapped to
 * the method locations in the code through the {@link AbapScovMethodMappingIndex}; the lines of an
 * executed block are covered, those of a block that was not executed are not. The coverage is
 * therefore only accurate on method level.
 */
public class SapCoverageReportParser extends CoverageReportParserBase implements IAbapScovHandlingParser {

	/** The mapping of SCOV ids to method locations. */
	private AbapScovMethodMappingIndex mappingIndex;

	@Override
	public void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex mappingIndex) {
		this.mappingIndex = mappingIndex;
	}

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever() {
			@Override
			public LineCoverageInfo getOrCreateLineCoverageInfo(String qualifiedSourceName) {
				return getAllLineCoverage().computeIfAbsent(qualifiedSourceName, name -> new LineCoverageInfo(true));
			}
		};
	}

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		CCSMAssert.isNotNull(mappingIndex, "The SCOV method mapping index must be set before parsing");
		Map<ScovIdFeature, Long> executionCounts;
		try {
			executionCounts = AbapTraceUtils.readExecutionCounts(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Error when parsing SAP coverage report: " + e.getMessage(), e);
		}

		List<ScovIdFeature> features = new ArrayList<>(executionCounts.keySet());
		List<String> featureKeys = new ArrayList<>();
		for (ScovIdFeature feature : features) {
			featureKeys.add(feature.toString());
		}
		try {
			List<Set<MethodLocation>> mappings = mappingIndex.getMappings(featureKeys);
			Map<String, LineOffsetConverter> converters = new HashMap<>();
			for (int i = 0; i < features.size(); i++) {
				ELineCoverage coverage = ELineCoverage.NOT_COVERED;
				if (executionCounts.get(features.get(i)) > 0) {
					coverage = ELineCoverage.FULLY_COVERED;
				}
				if (mappings.get(i).isEmpty()) {
					getLogger().debug("No method known for SCOV id " + features.get(i));
				}
				for (MethodLocation method : mappings.get(i)) {
					addMethodCoverage(retriever, converters, method, coverage);
				}
			}
		} catch (StorageException e) {
			throw new ReportParserException("Could not read SCOV method mappings: " + e.getMessage(), e);
		}
	}

	/** Adds the coverage for the lines of the method. */
	private void addMethodCoverage(CoverageInfoRetriever retriever, Map<String, LineOffsetConverter> converters,
			MethodLocation method, ELineCoverage coverage) throws StorageException {
		String uniformPath = method.getUniformPath();
		LineOffsetConverter converter = converters.get(uniformPath);
		if (converter == null) {
			TokenElementInfo element = tokenElementIndex.getValue(uniformPath);
			if (element == null) {
				getLogger().debug("Ignoring coverage of method in unknown file " + uniformPath);
				return;
			}
			converter = new LineOffsetConverter(element.getText());
			converters.put(uniformPath, converter);
		}
		int startLine = converter.getLine(method.getRegion().getStart());
		int endLine = converter.getLine(method.getRegion().getEnd());
		LineCoverageInfo lineCoverage = retriever.getOrCreateLineCoverageInfo(uniformPath);
		for (int line = startLine; line <= endLine; line++) {
			lineCoverage.addLineCoverage(line, coverage);
		}
	}
}
