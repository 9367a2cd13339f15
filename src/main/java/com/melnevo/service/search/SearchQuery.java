package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.IssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Represents a search query parsed from a string.
 */
public class SearchQuery {

	/**
	 * Indicates in which source to search. Gets populated from the url
	 * parameters of the search query.
	 */
	private final Set<SearchServiceBase.EQueryType> queryTypes;

	/** The terms by which search for. Just a list of strings. */
	private final List<String> terms = new ArrayList<>();

	/**
	 * The query types are kept as given, so the caller's set decides which token source types
	 * survive filterAndGroupBySource.
	 */
	private SearchQuery(Set<SearchServiceBase.EQueryType> queryTypes) {
		this.queryTypes = queryTypes;
	}

	/**
	 * Parses the given string.
	 */
	public static SearchQuery parse(String query,
			Set<SearchServiceBase.EQueryType> queryTypes) {
		// Terms are lowercased and stop words are dropped. Positions in the terms list line up
		// with positions in every per-term token list built later, so the order must not change.
		SearchQuery searchQuery = new SearchQuery(queryTypes);

		Matcher matcher = CodeSearchSynchronizer.TOKENIZATION_PATTERN
				.matcher(query);
		// A query made only of stop words or separators leaves the terms empty, and performSearch
		// then returns no hits.
		while (matcher.find()) {
			String term = matcher.group();
			if (!EStopWords.isAnyStopWord(term)) {
				searchQuery.terms.add(term.toLowerCase());
			}
		}

		return searchQuery;
	}

	/**
	 * Performs the search in the given project, and returns all the search hits
	 * that match this query.
	 */
	public List<SearchHitBase> performSearch(String project,
			InvertedCodeSearchIndex invertedSearchIndex,
			TokenElementIndex tokenElementIndex, IssueIndex issueIndex,
			RepositoryLogIndex logIndex, UserAliasLookup userAliasLookup)
			throws StorageException {
		// This early return is required: the intersection below reads groupedTokenList.get(0),
		// which needs at least one term.
		if (terms.isEmpty()) {
			return Collections.emptyList();
		}

		List<List<SearchToken>> tokenList = invertedSearchIndex
				.getTokensByText(terms);
		tokenList = determineRevisionResults(logIndex, tokenList);
		tokenList = determineIssueResults(issueIndex, tokenList);

		List<ListMap<SearchSource, SearchToken>> groupedTokenList = CollectionUtils
				.map(tokenList, this::filterAndGroupBySource);

		// A source counts as a hit only if every term has at least one token in it, so the key
		// sets of all terms are intersected. As a result, each per-source list passed on to
		// createSearchHit is non-empty.
		Set<SearchSource> matchSources = new HashSet<>(
				groupedTokenList.get(0).getKeys());
		for (int i = 1; i < groupedTokenList.size(); i++) {
			matchSources.retainAll(groupedTokenList.get(i).getKeys());
		}

		List<SearchHitBase> hits = new ArrayList<>();
		for (SearchSource source : matchSources) {
			// Each hit gets one token list per term for this source, in term order.
			SearchHitBase hit = createSearchHit(source,
					CollectionUtils.map(groupedTokenList, l -> l.getCollection(
							source)),
					project, tokenElementIndex, issueIndex, logIndex,
					userAliasLookup);

			hits.add(hit);
		}

		return hits;
	}

	/**
	 * Looks for commit revisions matching each term.
	 */
	private List<List<SearchToken>> determineRevisionResults(
			RepositoryLogIndex logIndex, List<List<SearchToken>> tokenList)
			throws StorageException {

		// This is pretty ineffective as we grab the complete list of commit
		// history
		// for our own disposal.
		List<RepositoryLogEntry> entries = logIndex.getEntries(
				logIndex.getOldestTimestamp(),
				logIndex.getNewestTimestamp() + 1);
		// A term matches a commit when the revision starts with that term. The token is appended
		// to the list at the same index as the term, so the term and token indexes stay aligned.
		for (RepositoryLogEntry entry : entries) {
			String revision = entry.getRevision();
			for (int i = 0; i < terms.size(); i++) {
				if (revision.startsWith(terms.get(i))) {
					tokenList.get(i)
							.add(new SearchToken(entry.getRevision(),
									ESearchTokenSourceType.COMMIT,
									entry.getCommit().toJson(), 0,
									(byte) 10));
				}
			}
		}

		return tokenList;
	}

	/**
	 * For each term looks up issues whose Tool Id starts with the term. In
	 * contrast to the revisions we do not have to fetch the whole history of
	 * tool ids (this would mean to touch each issue).
	 */
	private List<List<SearchToken>> determineIssueResults(
			IssueIndex issueIndex, List<List<SearchToken>> tokenList)
			throws StorageException {
		// Matching issues are added to the term's own token list, just as commits are, so issue
		// hits also take part in the all-terms intersection.
		for (int i = 0; i < terms.size(); i++) {
			PairList<String, MelnevoIssue> issues = issueIndex
					.getEntriesStartingWith(terms.get(i));
			for (Pair<String, MelnevoIssue> issue : issues) {
				tokenList.get(i).add(new SearchToken(issue.getFirst(),
						ESearchTokenSourceType.ISSUE,
						issue.getSecond().toString(), 0,
						(byte) 10));
			}
		}

		return tokenList;
	}

	/**
	 * CODE and PATH tokens both produce a CodeSearchHit. Any new source type needs a case here, or
	 * the AssertionError is thrown.
	 */
	private static SearchHitBase createSearchHit(SearchSource source,
			List<List<SearchToken>> tokens, String project,
			TokenElementIndex tokenElementIndex, IssueIndex issueIndex,
			RepositoryLogIndex logIndex, UserAliasLookup userAliasLookup) {
		List<SearchToken> bestTokens = determineClosestTokens(tokens);

		switch (source.getSourceType()) {
		case CODE:
			return new CodeSearchHit(source, bestTokens, project,
					tokenElementIndex);
		case PATH:
			return new CodeSearchHit(source, bestTokens, project,
					tokenElementIndex);
		case ISSUE:
			return new IssueSearchHit(source, bestTokens, project, issueIndex);
		case COMMIT:
			return new CommitSearchHit(source, bestTokens, project,
					userAliasLookup, logIndex);
		default:
			throw new AssertionError(
					"Unknown source type " + source.getSourceType());
		}
	}

	/**
	 * Determines the closest set of tokens, i.e. the tokens that are closest to
	 * each other within the document.
	 */
	private static List<SearchToken> determineClosestTokens(
			List<List<SearchToken>> tokens) {
		// Sorting by size puts the shortest list first, so it seeds the fewest candidates. This
		// sort reorders the caller's list in place.
		tokens.sort(Comparator.comparingInt(List::size));

		// There is one candidate per token of the shortest list. Each candidate then greedily
		// takes the nearest token from every further list. For example, seeds A=[5] and B=[1,8]
		// give spans 4 and 3, so 8 is picked and the span is 3. This finds a small span, not
		// always the smallest one.
		List<List<SearchToken>> candidateLists = CollectionUtils
				.map(tokens.get(0), first -> new ArrayList<>(Arrays.asList(
						first)));
		for (int i = 1; i < tokens.size(); i++) {
			extendCandidates(candidateLists, tokens.get(i));
		}

		return Collections.min(candidateLists, Comparator.comparingInt(
				SearchQuery::tokenDistance));
	}

	private static void extendCandidates(List<List<SearchToken>> candidateLists,
			List<SearchToken> extensionTokens) {
		for (List<SearchToken> list : candidateLists) {
			// extensionTokens must not be empty, or Collections.min throws. performSearch's
			// intersection guarantees this.
			SearchToken best = Collections.min(extensionTokens, Comparator
					.comparingInt(token -> tokenDistance(list, token)));

			list.add(best);
		}
	}

	/** Determines the token distance within the given list of tokens. */
	public static int tokenDistance(List<SearchToken> tokens) {
		// The span is max offset minus min offset. Offsets 3, 10 and 7 give 7. An empty list makes
		// getAsInt throw.
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min()
				.getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max()
				.getAsInt();

		return maxOffset - minOffset;
	}

	/**
	 * Determines the token distance within the given list of tokens extended
	 * by the given token.
	 */
	private static int tokenDistance(List<SearchToken> tokens,
			SearchToken token) {
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min()
				.getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max()
				.getAsInt();
		// This gives the span the list would have if the token were added, without building a new
		// list.
		minOffset = Math.min(minOffset, token.getOffset());
		maxOffset = Math.max(maxOffset, token.getOffset());

		return maxOffset - minOffset;
	}

	/** Whether the given token source is included within the query types. */
	private boolean isContainedType(ESearchTokenSourceType sourceType) {
		// Code and path tokens are both controlled by the single CODE query type. Unknown types
		// are always excluded.
		switch (sourceType) {
		case CODE:
		case PATH:
			return queryTypes.contains(SearchServiceBase.EQueryType.CODE);
		case ISSUE:
			return queryTypes.contains(SearchServiceBase.EQueryType.ISSUES);
		case COMMIT:
			return queryTypes.contains(SearchServiceBase.EQueryType.COMMITS);
		default:
			return false;
		}
	}

	/** Filters out tokens that do not belong within the chosen sources. */
	private ListMap<SearchSource, SearchToken> filterAndGroupBySource(
			List<SearchToken> tokens) {
		ListMap<SearchSource, SearchToken> grouped = new ListMap<>();
		// Tokens whose type is not requested are dropped before grouping, so they can never make a
		// source match.
		for (SearchToken token : tokens) {
			if (isContainedType(token.getSourceType())) {
				grouped.add(token.getSearchSource(), token);
			}
		}
		return grouped;
	}
}
