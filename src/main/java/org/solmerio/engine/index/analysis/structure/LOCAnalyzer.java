package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Analyzes LOC (lines of code).
 */
public class LOCAnalyzer extends NumericMetricAnalyzerBase {

	/** Constructor */
	public LOCAnalyzer(ILogger logger) {
		super(logger);
	}

	@Override
	protected String getMetricName() {
		return "LoC";
	}

	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		if (isSkipped(element)) {
			return;
		}
		reportMetricValue(countLoc(element));
	}

	/** Checks if the element should be skipped by the metric. */
	static boolean isSkipped(TokenElementInfo element) {
		// ABAP_DDIC elements never get a LOC value or LOC findings.
		if (element.getLanguage() == ELanguage.ABAP_DDIC) {
			return true;
		}

		// TEXT elements are skipped only when they are architecture files; other text files are
		// counted.
		if (element.getLanguage() == ELanguage.TEXT) {
			return ArchitectureDefinition.isArchitectureFile(element
					.getUniformPath());
		}

		return false;
	}

	/** Counts LOC of the given code. */
	public static int countLoc(TokenElementInfo element) {
		return countLoc(element.getFilteredText());
	}

	/** Counts LOC of the given code. */
	public static int countLoc(String code) {
		// The reader is closed here as well as by the overload, which closes the reader it is
		// given.
		try (Reader reader = new StringReader(code)) {
			return countLoc(reader);
		} catch (IOException e) {
			// StringReader never throws IOException on skip or close, so reaching this is treated
			// as a programming error.
			throw new AssertionError("Impossible with StringReader", e);
		}
	}

	/** Counts LOC of the given code. Closes the given reader. */
	public static int countLoc(Reader reader) throws IOException {
		// count lines by skipping over the text and using line number.
		// this is more efficient than reading each line separately as it avoids
		// character -> String conversion
		try (LineNumberReader lineNumberReader = new LineNumberReader(reader)) {
			lineNumberReader.setLineNumber(1);
			// LineNumberReader counts line terminators, so starting at one makes the result the
			// number of lines; "a\nb" gives 2, and "a\n" also gives 2.
			long skipped = lineNumberReader.skip(Integer.MAX_VALUE);
			// Empty input yields zero lines rather than the initial line number of one.
			if (skipped == 0) {
				return 0;
			}
			return lineNumberReader.getLineNumber();
		}
	}

}
