package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Counts the literals (strings, characters and numbers, as they are written) of each changed file and stores the
 * counts in the {@link RedundantLiteralIndex}, from which literals that occur often across the system are found.
 */
@ASolmeRioProcessor(description = "Counts the literals of the files.")
public class RedundantLiteralIndexUpdater extends ContentIndexInputProcessorBase {

	/** The literal types that are counted (booleans and null are no candidates for constants). */
	private static final Set<ETokenType> COUNTED_LITERALS = EnumSet.of(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL,
			ETokenType.TEMPLATE_LITERAL);

	/** The index of the literal counts. */
	@ASolmeRioFieldParameter(parameter = RedundantLiteralIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the literal counts.")
	public RedundantLiteralIndex literalIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			literalIndex.removeValues(contentDelta.getDeletedKeysAsStrings());

			List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
			List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
			PairList<String, CounterSet<String>> literalCounts = new PairList<>();
			for (int i = 0; i < changedPaths.size(); i++) {
				TokenElementInfo element = elements.get(i);
				if (element != null) {
					literalCounts.add(changedPaths.get(i), countLiterals(element));
				}
			}
			literalIndex.setValues(literalCounts);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Counts the literals of the element by their text. */
	private static CounterSet<String> countLiterals(TokenElementInfo element) {
		CounterSet<String> counts = new CounterSet<>();
		for (IToken token : element.getTokens()) {
			if (COUNTED_LITERALS.contains(token.getType())) {
				counts.inc(token.getText());
			}
		}
		return counts;
	}
}
