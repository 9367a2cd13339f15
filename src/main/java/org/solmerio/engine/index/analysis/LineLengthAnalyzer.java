package org.solmerio.engine.index.analysis;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.analysis.structure.NumericMetricAnalyzerBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analyzer that reports the length of each line of an element.
 *
 */
public class LineLengthAnalyzer extends NumericMetricAnalyzerBase {

	/** The metric name. */
	public static final String METRIC_NAME = "Line length";

	/** Determines whether trailing space shall be ignored */
	private final boolean ignoreTrailingSpace;

	/** Constructor. */
	public LineLengthAnalyzer(boolean ignoreTrailingSpace, ILogger logger) {
		super(logger);
		this.ignoreTrailingSpace = ignoreTrailingSpace;
	}

	/** {@inheritDoc} */
	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		// we report the metric for each individual line to ensure we get proper line-references.
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		String[] lines = StringUtils.splitLines(element.getText());
		for (int currentLine = 0; currentLine < lines.length; currentLine++) {
			String line = lines[currentLine];
			if (ignoreTrailingSpace) {
				// strip whitespace at the end of the line
				line = line.replaceAll("\\s+$", "");
			}

			int lineNumber = currentLine + 1;
			// Line numbers given to the converter are one-based, hence currentLine + 1 above.
			int startOffset = converter.getOffset(lineNumber);
			// The region ends after the possibly trimmed text, so with ignoreTrailingSpace a line
			// "ab  " spans two characters, not four.
			int endOffset = startOffset + line.length();

			// One value per line, so each finding points at its own line; empty lines report a
			// length of zero.
			reportMetricValue(line.length(), new TextRegionLocation(currentElement.getUniformPath(),
					currentElement.getUniformPath(), startOffset, endOffset, lineNumber, lineNumber));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return METRIC_NAME;
	}

}
