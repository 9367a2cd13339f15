package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * DTO to contain {@link ExternalAnalysisResult} instances of different types.
 */
public class ExternalAnalysisResults implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Stores one list of results per result type (by canonical name). */
	private final Map<String, List<ExternalAnalysisResult<?>>> results = new HashMap<>();

	/** Creates an empty instance without any results */
	public ExternalAnalysisResults() {
		/* Do nothing */
	}

	/**
	 * Creates an instance that contains the given list of results.
	 */
	public ExternalAnalysisResults(List<ExternalAnalysisResult<?>> results) {
		// Results are grouped by their class name in the same way as with addResult.
		results.forEach(this::addResult);
	}

	/**
	 * Creates an instance that contains the given results.
	 */
	public ExternalAnalysisResults(ExternalAnalysisResult<?>... results) {
		// The varargs form delegates to the list constructor, so both group results the same way.
		this(Arrays.asList(results));
	}

	/** Adds the given result. */
	public void addResult(ExternalAnalysisResult<?> result) {
		// Results are keyed by their exact runtime class, so a subclass instance is not found by
		// getByType with its superclass.
		String className = result.getClass().getCanonicalName();
		// Create the list only on first use, so a type key always has at least one result.
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/** Adds all results contained in the given {@link ExternalAnalysisResults} */
	public void addAll(ExternalAnalysisResults resultsToAdd) {
		// Each result is re-added one by one, so it is grouped by its own class here too.
		resultsToAdd.results.values().stream().flatMap(Collection::stream).forEach(this::addResult);
	}

	/**
	 * Returns a {@link List} of all {@link ExternalAnalysisResult} instances with the given type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> clazz) {
		// Returns the stored list itself, so removeIfType and callers can edit it in place. An
		// absent type yields an empty list.
		List<T> result = (List<T>) (List) results.get(clazz.getCanonicalName());
		if (result == null) {
			return Collections.emptyList();
		}
		return result;
	}

	/**
	 * Returns canonical names of all types of results in this instance
	 * 
	 * @return the canonical names as {@link Set<String>}
	 */
	public Set<String> getCanonicalTypeNames() {
		// This is a read-only view that reflects later adds and removals.
		return Collections.unmodifiableSet(results.keySet());
	}

	/**
	 * Helper method that executes the given consumer on all results of the given type.
	 */
	public <T extends ExternalAnalysisResult<?>> void executeOnType(Class<T> clazz, Consumer<T> consumer) {
		getByType(clazz).forEach(consumer);
	}

	/**
	 * Merges all results of the given type according to the given merging function and stores the merged result as the
	 * only remaining result of this type. If there are no results of this type, nothing is done.
	 */
	public <T extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<T> clazz, BinaryOperator<T> mergeFunction) {
		// Reduces left to right in insertion order. With one result, that result is kept
		// unchanged.
		Optional<T> mergedResult = getByType(clazz).stream().reduce(mergeFunction);
		if (mergedResult.isPresent()) {
			// Drop the old list before re-adding, so the merged result is the only one of its
			// type.
			results.remove(clazz.getCanonicalName());
			addResult(mergedResult.get());
		}
	}

	/** Returns whether this instance contains no results */
	public boolean isEmpty() {
		// This works because no type key is kept with an empty list.
		return results.isEmpty();
	}

	/**
	 * Removes all results of the given type that fulfill the given predicate
	 */
	public <T extends ExternalAnalysisResult<?>> void removeIfType(Class<T> clazz, Predicate<T> filter) {
		List<T> resultsByType = getByType(clazz);
		resultsByType.removeIf(filter);
		if (resultsByType.isEmpty()) {
			// Drop the key once its list is empty, so isEmpty and getCanonicalTypeNames do not
			// report a type with no results.
			results.remove(clazz.getCanonicalName());
		}
	}

}
