package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** A single search hit on a single code/commit or issue element. */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

	/**
	 * If a hit's tokens are within this distance of each other, they will not
	 * negatively affect the ordering.
	 *
	 * @see #score
	 */
	private static final int MAX_TOKEN_DISTANCE = 5000;

	/**
	 * Identifies the hit element, and also breaks ties in the ordering.
	 */
	protected final SearchSource source;

	protected final List<SearchToken> tokens;

	protected final String project;

	private final double score;

	protected SearchHitBase(SearchSource source, List<SearchToken> tokens, String project) {
		this.source = source;
		this.tokens = tokens;
		this.project = project;

		int distance = SearchQuery.tokenDistance(tokens);
		int weightSum = tokens.stream().mapToInt(SearchToken::getSignificance).sum();

		// Significance outweighs proximity, because the proximity bonus is at most
		// MAX_TOKEN_DISTANCE, which is one weight step. Example: weight 2 at distance 1000 gives
		// 14000.
		score = weightSum * MAX_TOKEN_DISTANCE + Math.max(0, MAX_TOKEN_DISTANCE - distance);
	}

	@Override
	public int compareTo(SearchHitBase other) {
		// Arguments are swapped so that higher scores sort first; ties fall back to ascending
		// source name.
		int scoreCompare = Double.compare(other.score, score);
		if (scoreCompare != 0) {
			return scoreCompare;
		}
		return source.getSourceName().compareTo(other.source.getSourceName());
	}

	/**
	 * May return null when the underlying element cannot be resolved.
	 */
	public abstract SearchResult createSearchResult() throws StorageException;
}
