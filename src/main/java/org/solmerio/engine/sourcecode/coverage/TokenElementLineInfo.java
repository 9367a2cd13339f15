/*
 * Bundles per-file line data derived from tokens: multiline statement regions, a converter for raw
 * line offsets, the coverable and excluded raw lines, the language, and a test-code flag. Every
 * field is final and exposed through a getter. TestCoverageUtils.adjustCoverageToStatements reads
 * the multiline statement regions to widen a file's line coverage.
 */
package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores necessary information for Elements that are connected with Tokens.
 */
@IndexValueClass
public final class TokenElementLineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Valid regions in the physical code indicating multiline statements.
	 */
	private final List<LineBasedRegion> multilineStatementRegions;
	private final LineOffsetConverter rawLineOffsetConverter;
	private final Set<Integer> rawCoverableLines;
	private final ELanguage language;
	private final List<Integer> excludedRawLines;
	private final boolean testCode;

	/**
	 * Stores each argument by reference, without copying or null checks. Changing a passed
	 * collection later changes what the getters return.
	 */
	public TokenElementLineInfo(List<LineBasedRegion> multilineStatementRegions,
			LineOffsetConverter rawLineOffsetConverter, Set<Integer> rawCoverableLines, ELanguage language,
			List<Integer> excludedRawLines, boolean testCode) {
		this.multilineStatementRegions = multilineStatementRegions;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.rawCoverableLines = rawCoverableLines;
		this.language = language;
		this.excludedRawLines = excludedRawLines;
		this.testCode = testCode;
	}

	/**
	 * Valid regions in the physical code indicating multiline statements.
	 */
	public List<LineBasedRegion> getMultilineStatementRegions() {
		return multilineStatementRegions;
	}

	public int getLineCount() {
		// Delegates to the raw converter, so the count describes the text that converter was built
		// from, not the statement regions.
		return rawLineOffsetConverter.getLineCount();
	}

	public LineOffsetConverter getRawLineOffsetConverter() {
		return rawLineOffsetConverter;
	}

	/**
	 * Returns the stored set itself, so changes made by callers are visible here.
	 */
	public Set<Integer> getRawCoverableLines() {
		return rawCoverableLines;
	}

	public ELanguage getLanguage() {
		return language;
	}

	public List<Integer> getExcludedRawLines() {
		return excludedRawLines;
	}

	/**
	 * Whether this source code file is considered test code.
	 */
	public boolean isTestCode() {
		return testCode;
	}
}
