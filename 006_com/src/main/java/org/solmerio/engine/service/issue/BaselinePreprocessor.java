package org.solmerio.engine.service.issue;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Pre-processes {@value #BASELINE_KEYWORD} keywords in issue queries. For a
 * given baseline name, the date of that baseline is inserted into the query.
 * 
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	/** Keyword used in queries to denote dependencies on baselines */
	private static final String BASELINE_KEYWORD = "baseline";

	/** Storage system used to open the baseline index. */
	private final ProjectStorageSystem projectStorageSystem;

	/** Constructor. */
	public BaselinePreprocessor(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	/**
	 * Replaces "baseline(name)" with a literal holding the baseline's date, for example a baseline
	 * at noon of 5 March 2021 yields "2021-03-05".
	 */
	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws QueryParsingException, StorageException {
		// The parameter name is read from the tokens after the keyword.
		String baselineName = extractParameterName(tokens, index + 1);
		BaselineInfo baseline = getBaseline(baselineName);
		// An unknown baseline name aborts query parsing rather than leaving the keyword in the
		// query.
		if (baseline == null) {
			throw new QueryParsingException("Baseline \"" + baselineName + "\" is not defined.", tokens);
		}

		// ISO_LOCAL_DATE keeps only the day, so any time of day stored in the baseline is dropped.
		result.add(new QueryToken(EQueryTokenType.LITERAL,
				DateTimeUtils.formatTimestamp(baseline.getTimestamp(), DateTimeFormatter.ISO_LOCAL_DATE),
				tokens.get(index).getPosition()));

		// 3 stands for "baseline", "(" and ")" which should not executed here
		// and must not be added to the output.
		return 3;
	}

	/**
	 * Retrieves information on the named baseline from the
	 * {@link BaselineIndex}.
	 */
	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// The baseline index is opened again on every replacement.
		BaselineIndex baselineIndex = (BaselineIndex) projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getValue(baseline);
	}
}
