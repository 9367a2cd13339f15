/*
 * Rewrites a baseline('NAME') call inside a tokenized query into one literal token holding the
 * baseline's timestamp formatted as a date. The inherited replace logic locates the keyword and
 * calls insertReplacement. That method reads the name argument, resolves it in the project's
 * baseline index through the storage system supplied at construction, and rejects the query if the
 * baseline does not exist.
 */
package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Query preprocessor for baselines, which rewrites <code>baseline('NAME')</code>
 * to the timestamp of the baseline.
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	/** The keyword used to refer to baselines. */
	private static final String BASELINE_KEYWORD = "baseline";

	/** Storage system to resolve indices. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor */
	public BaselinePreprocessor(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	/** {@inheritDoc} */
	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result)
			throws QueryParsingException, StorageException {
		// The baseline name is read from the tokens that start right after the keyword.
		String baselineName = extractParameterName(tokens, index + 1);
		BaselineInfo baseline = getBaseline(baselineName);
		// A missing baseline index entry aborts query parsing with the offending tokens, instead
		// of inserting an empty or wrong date.
		if (baseline == null) {
			throw new QueryParsingException("Baseline \"" + baselineName + "\" is not defined.", tokens);
		}

		// The literal reuses the keyword token's position, so later parse errors still point at
		// where the call appeared in the query text.
		result.add(new QueryToken(EQueryTokenType.LITERAL, DateUtils.formatTimestampToDate(baseline.getTimestamp()),
				tokens.get(index).getPosition()));
		return 3;
	}

	/** Resolves a baseline name to its baseline info. */
	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// Opens the baseline index anew for every lookup instead of caching it, so each baseline
		// in one query causes its own index open.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getValue(baseline);
	}
}
