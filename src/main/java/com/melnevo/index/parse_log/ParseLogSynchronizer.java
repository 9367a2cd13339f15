package com.melnevo.index.parse_log;

import eu.galriro.check.framework.scanner.IScanner;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerException;
import eu.galriro.check.framework.scanner.ScannerFactory;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Computes the synchronization of the Project content index ({@link
 * BasicTokenElementIndex}) and the {@link ParseLogIndex}.
 */
@ASolmeRioProcessor(description = "Stores the logs of the scanner and parser.")
public class ParseLogSynchronizer extends ContentIndexInputProcessorBase {

	/**
	 * The {@link ParseLogIndex} to which the scanned / parsed warning messages
	 * should be added
	 */
	@ASolmeRioFieldParameter(parameter = "parse-log", attribute = "rw-index", description = "The parse log index.")
	public ParseLogIndex parseLogIndex;

	/** The commit of the revision that is currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only added or changed elements are scanned again. This processor never removes entries,
		// so entries for unchanged or deleted files stay in the index.
		List<String> keys = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> values = contentIndex.getValues(keys);

		for (TokenElementInfo element : values) {
			// Each element yields at most one scanner entry and one parser entry per commit.
			saveScannerWarningMessage(element);
			saveParserWarningMessage(element);
		}

		// This processor does not modify data basis values, and thus does not
		// return anything.
		return null;
	}

	/** Creates a scanner warning message and persists it in the given index. */
	private void saveScannerWarningMessage(TokenElementInfo element) throws StorageException {
		IScanner scanner = ScannerFactory.newScanner(element.getLanguage(), element.getText(),
				element.getUniformPath());

		List<IToken> tokens = new ArrayList<>();
		List<ScannerException> exceptions = new ArrayList<>();
		try {
			// Scanner errors are collected in the exceptions list rather than thrown, so
			// tokenizing continues past them.
			ScannerUtils.readTokens(scanner, tokens, exceptions);
		} catch (IOException e) {
			// The text is already in memory, so an IOException is treated as impossible and
			// becomes an assertion failure rather than being ignored.
			CCSMAssert.fail("This should be impossible (we work on strings)!");
		}

		if (!exceptions.isEmpty()) {
			// we only save the first exception message
			ScannerException firstException = exceptions.get(0);

			// +1 because lines are internally represented starting at 0
			parseLogIndex.persistLogEntry(
					new DetailedParseLogEntry(element.getUniformPath(), commit, firstException.getLineNumber() + 1,
							firstException.getMessage()));
		}
	}

	/** Creates a parser warning message and persists it in the given index. */
	private void saveParserWarningMessage(TokenElementInfo element) throws SolmeRioException {
		// Languages without a shallow parser get only the scanner check.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());

		UnmodifiableList<ShallowEntity> entities = element.getShallowEntitiesWithPreprocessorTokens();
		// Only a single incomplete entity, or null, comes back, so at most one parser entry is
		// written per element.
		ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(entities);

		if (incomplete != null) {
			String message = "Incompletely parsed node: " + incomplete.toLocalString();

			// we work on a filtered text, but need to adhere the offsets of the
			// unfiltered text
			int rawStartOffset = offsetTransformer.getUnfilteredOffset(incomplete.getStartOffset());
			int startLine = lineOffsetConverter.getLine(rawStartOffset);

			parseLogIndex.persistLogEntry(
					new DetailedParseLogEntry(element.getUniformPath(), commit, startLine, message));
		}
	}
}
