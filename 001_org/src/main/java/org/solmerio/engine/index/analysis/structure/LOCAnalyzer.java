package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Optional;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * A simple line count analyzer.
 */
public class LOCAnalyzer extends NumericMetricAnalyzerBase {

	/** Loads Simulink models for counting blocks */
	private final LazyModelLoader modelLoader;

	/**
	 * Ctor
	 * 
	 * @param logger
	 *            the logger to use
	 * @param binaryElementIndex
	 *            The index that stores the binary models files for Matlab/Simulink models,
	 *            which are needed by the block based LoC metric.
	 */
	public LOCAnalyzer(ILogger logger, BinaryElementIndex binaryElementIndex) {
		super(logger);
		modelLoader = new LazyModelLoader(binaryElementIndex, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return "LoC";
	}

	/** {@inheritDoc} */
	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		// Skipped elements still get an entry in the metric values, with the initial aggregate of
		// 0.
		if (isSkipped(element)) {
			return;
		}

		try {
			reportMetricValue(countLoc(element));
		} catch (SolmeRioException e) {
			logger.error("Error counting LOC for " + element + ": " + e.toString(), e);
		}
	}

	/** Defines which elements are skipped by this analyzer */
	static boolean isSkipped(TokenElementInfo element) {
		if (element.getLanguage() == ELanguage.ABAP_DDIC) {
			return true;
		}
		if (element.getLanguage() == ELanguage.TEXT) {
			// architecture files among plain text files are skipped
			return ArchitectureDefinition.isArchitectureFile(element.getUniformPath());
		}
		return false;
	}

	/** Returns the LOC of the element */
	private int countLoc(TokenElementInfo element) throws SolmeRioException {
		// For Simulink models the value is the block count, not a count of text lines.
		if (element.getLanguage() == ELanguage.SIMULINK) {
			try {
				Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(element.getUniformPath());
				if (!model.isPresent()) {
					// A missing model is reported as an error by calculateMetrics. No value is
					// reported, so the element's aggregate stays 0.
					throw new SolmeRioException("Model not found: " + element.getUniformPath());
				}
				return SimulinkUtils.getBlockCount(model.get());
			} catch (StorageException e) {
				throw new SolmeRioException(
						"Error loading model " + element.getUniformPath() + ":" + e.toString(), e);
			}
		}
		// Counts lines of the filtered text, not the raw text.
		return countLoc(element.getFilteredText());
	}

	/** @return the LOC of the text. */
	private static int countLoc(String content) {
		// StringReader never throws IOException on close or read, so this catch exists only to
		// satisfy the checked signature.
		try (Reader contentReader = new StringReader(content)) {
			return countLoc(contentReader);
		} catch (IOException e) {
			throw new AssertionError("Impossible with StringReader", e);
		}
	}

	/** @return the LOC of the reader. */
	public static int countLoc(Reader contentReader) throws IOException {
		try (LineNumberReader lineReader = new LineNumberReader(contentReader)) {
			// LineNumberReader starts at 0 and adds one per line terminator, so starting at 1
			// makes the result count lines. For example, "a\nb" gives 2, and "a\n" also gives 2
			// because a trailing terminator opens a new counted line.
			lineReader.setLineNumber(1);
			// Starts at line 1!
			long skipped = lineReader.skip(Integer.MAX_VALUE);
			// Empty content must yield 0 rather than the initial line number 1.
			if (skipped == 0) {
				return 0;
			} else {
				return lineReader.getLineNumber();
			}
		}
	}

}
