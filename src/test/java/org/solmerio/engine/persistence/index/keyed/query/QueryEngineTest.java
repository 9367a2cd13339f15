package org.solmerio.engine.persistence.index.keyed.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.UnbranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine.IQueryContext;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Queries parsed and run by the {@link QueryEngine} on a keyed-object index. */
class QueryEngineTest {

	/** The index under test. */
	private IssueIndex index;

	/** Fills the index: issue 3 changes priority at 20 and issue 1 is removed at 30. */
	@BeforeEach
	void fillIndex() throws Exception {
		index = new IssueIndex();
		PairList<Long, Issue> issues = new PairList<>();
		issues.add(10L, new Issue("1", "Open", "3"));
		issues.add(10L, new Issue("2", "closed", "5"));
		issues.add(10L, new Issue("3", "open", "1"));
		issues.add(20L, new Issue("3", "open", "10"));
		index.store(issues);
		index.removeIds(30L, List.of("1"));
	}

	/** Selects by equality (ignoring case), numeric comparison, lists and negation at several times. */
	@Test
	void selectsIdsAtTimestamp() throws Exception {
		String query = "status = open && priority >= 3";
		assertEquals(Set.of("1"), select(query, 15));
		assertEquals(Set.of("1", "3"), select(query, 25));
		assertEquals(Set.of("3"), select(query, KeyedObjectIndexBase.MAX_TIMESTAMP));
		assertEquals(Set.of("2", "3"), select("priority in [5, 10] || !(status ~ pen)", 25));
		assertThrows(QueryCompilationException.class, () -> select("severity = high", 25));
	}

	/** The trend counts the selected objects at each change of a queried attribute within the period. */
	@Test
	void selectsTrend() throws Exception {
		PairList<Long, Double> trend = QueryEngine.selectTrend(index, "status = open", IQueryContext.ofTrend(5, 40),
				new CountBasedTrendCollector());
		assertEquals(List.of(5L, 10L, 30L, 40L), trend.extractFirstList());
		assertEquals(List.of(0.0, 2.0, 1.0, 1.0), trend.extractSecondList());
	}

	/** Attribute names and known values are suggested for the last token of a partial query. */
	@Test
	void autocompletesAttributesAndValues() throws Exception {
		IndexAutocompleter autocompleter = new IndexAutocompleter(index, Map.of("status", List.of("in review")),
				Map.of(), 10);
		assertEquals(List.of("priority"), autocompleter.getSuggestions("status = open && pr").getSuggestions());
		assertEquals(List.of("closed", "'in review'", "Open"), autocompleter.getSuggestions("status = ").getSuggestions());
	}

	/** Malformed queries are rejected with a parse error that names the offending token. */
	@Test
	void rejectsMalformedQuery() {
		QueryParsingException exception = assertThrows(QueryParsingException.class,
				() -> select("status = open || priority > 2)", 25));
		assertEquals(29, exception.getToken().orElseThrow().getPosition());
		assertEquals("Expected keyword <OR> but received (PAREN_CLOSE) \")\" at position: 29", exception.getMessage());

		assertThrows(QueryParsingException.class, () -> select("status = open && !", 25));
		assertThrows(QueryParsingException.class, () -> select("status = open && labels(a,", 25));
	}

	/** Runs the query at the timestamp. */
	private Set<String> select(String query, long timestamp) throws Exception {
		return Set.copyOf(QueryEngine.selectIds(index, query, IQueryContext.ofTimestamp(timestamp)));
	}

	/** An issue. */
	private record Issue(String id, String status, String priority) implements Serializable {
	}

	/** Index of issues, with a numeric priority. */
	private static class IssueIndex extends UnbranchedKeyedObjectIndexBase<Issue> {

		/** Constructor. */
		private IssueIndex() {
			super(new InMemoryStore(), new IssueDescriber());
		}
	}

	/** Describes issues by status and priority. */
	private static class IssueDescriber extends KeyedObjectDescriberBase<Issue> {

		/** Constructor. */
		private IssueDescriber() {
			addFieldTypeMappings(Map.of("priority", EKeyedObjectType.NUMBER));
		}

		@Override
		public String getId(Issue issue) {
			return issue.id();
		}

		@Override
		public String ensureIsAbsoluteId(String subId, String threadId) {
			return subId;
		}

		@Override
		public List<String> getKeys(Issue issue) {
			return List.of("status", "priority");
		}

		@Override
		public Function<Issue, String> getValueAccessor(String fieldName) {
			return switch (fieldName) {
			case "status" -> Issue::status;
			case "priority" -> Issue::priority;
			default -> issue -> null;
			};
		}

		@Override
		public Comparator<Issue> getValueComparator(String fieldName) {
			return Comparator.comparing(getValueAccessor(fieldName), getComparator(getType(fieldName)));
		}
	}
}
