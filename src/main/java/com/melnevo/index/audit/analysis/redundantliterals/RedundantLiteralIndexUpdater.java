package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * Counts the quoted literals (strings and characters, as they are written, quotes included) of each changed file and
 * stores, for each literal, its number of occurrences per file in the {@link RedundantLiteralIndex}, from which
 * literals that occur often across the system are found.
 */
@ASolmeRioProcessor(description = "Counts the literals of the files.")
public class RedundantLiteralIndexUpdater extends ContentIndexInputProcessorBase {

	/**
	 * The literal types that are counted: those written in quotes, as the readers count a literal's length without
	 * its enclosing quotes (booleans and null are no candidates for constants).
	 */
	private static final Set<ETokenType> COUNTED_LITERALS = EnumSet.of(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.TEMPLATE_LITERAL);

	/** The index of the literal counts. */
	@ASolmeRioFieldParameter(parameter = RedundantLiteralIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the literal counts.")
	public RedundantLiteralIndex literalIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		try {
			List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
			Set<String> touchedPaths = new HashSet<>(contentDelta.getDeletedKeysAsStrings());
			touchedPaths.addAll(changedPaths);

			// The counts of the deleted and changed files are dropped from every literal, the new ones added.
			Map<String, CounterSet<String>> filesByLiteral = new HashMap<>();
			Set<String> updatedLiterals = new HashSet<>();
			PairList<String, CounterSet<String>> entries = literalIndex.getAllEntries();
			for (int i = 0; i < entries.size(); i++) {
				CounterSet<String> files = entries.getSecond(i);
				filesByLiteral.put(entries.getFirst(i), files);
				if (!Collections.disjoint(files.getKeys(), touchedPaths)) {
					touchedPaths.forEach(files::remove);
					updatedLiterals.add(entries.getFirst(i));
				}
			}

			List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
			for (int i = 0; i < changedPaths.size(); i++) {
				TokenElementInfo element = elements.get(i);
				if (element == null) {
					continue;
				}
				CounterSet<String> literals = countLiterals(element);
				for (String literal : literals.getKeys()) {
					filesByLiteral.computeIfAbsent(literal, key -> new CounterSet<>()).inc(changedPaths.get(i),
							literals.getValue(literal));
					updatedLiterals.add(literal);
				}
			}

			PairList<String, CounterSet<String>> literalCounts = new PairList<>();
			List<String> unusedLiterals = new ArrayList<>();
			for (String literal : updatedLiterals) {
				if (filesByLiteral.get(literal).isEmpty()) {
					unusedLiterals.add(literal);
				} else {
					literalCounts.add(literal, filesByLiteral.get(literal));
				}
			}
			literalIndex.removeValues(unusedLiterals);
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
