/*
 * Supplies the base autocompleter's callbacks with data from one keyed object index: attribute
 * names from the index's known columns, registered per-function argument suggestions, and stored
 * values for a named attribute. The known columns are read once in the constructor and reused for
 * attribute matching, value typing and case-insensitive name lookup; only value suggestions query
 * the index again on each request.
 */
package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Query autocompleter for a {@link IKeyedObjectIndex}. */
public class IndexAutocompleter extends QueryAutocompleterBase {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	private final IKeyedObjectIndex<?> index;

	/** The attribute names. */
	private final CaseInsensitiveStringSet attributeNames = new CaseInsensitiveStringSet();

	/** Static suggestions that are offered additionally to values found in the index. */
	private final Map<String, List<String>> staticSuggestions;

	/**
	 * Keyed by function token type and zero-based argument position; each supplier runs anew on
	 * every matching request and may throw.
	 */
	private final Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> suggestionsForFunctionKeywords;

	/** The known columns of the index. */
	private final PairList<String, EKeyedObjectType> knownColumns;

	/** Constructor */
	public IndexAutocompleter(IKeyedObjectIndex<?> index, Map<String, List<String>> staticSuggestions,
			Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> suggestionsForFunctionKeywords,
			int maxSuggestions) throws StorageException {
		super(maxSuggestions);
		this.index = index;
		this.staticSuggestions = staticSuggestions;
		this.suggestionsForFunctionKeywords = suggestionsForFunctionKeywords;
		knownColumns = index.getKnownColumns();
		// The case-insensitive set lets getValuesStartingWith map a name typed in any casing back
		// to the column's stored spelling.
		attributeNames.addAll(knownColumns.extractFirstList());
	}

	@Override
	protected List<String> getAttributesStartingWith(String prefix) {
		// The prefix is lowercased once and each column name is lowercased per comparison, so
		// matching ignores case.
		String lowerCasePrefix = prefix.toLowerCase();
		return knownColumns.stream()
				.filter(column -> column.getFirst().toLowerCase().startsWith(lowerCasePrefix))
				.map(IndexAutocompleter::getStringRepresentation).collect(Collectors.toList());
	}

	/** Adds {@code ()} to map valued attributes. */
	private static String getStringRepresentation(Pair<String, EKeyedObjectType> columnNameAndType) {
		// Map-typed columns get "()" appended, e.g. a STRING_MAP column "labels" is suggested as
		// "labels()".
		if (columnNameAndType.getSecond() == EKeyedObjectType.NUMBER_MAP
				|| columnNameAndType.getSecond() == EKeyedObjectType.STRING_MAP) {
			return columnNameAndType.getFirst() + "()";
		}
		return columnNameAndType.getFirst();
	}

	@Override
	protected List<String> getFunctionArgumentsStartingWith(EQueryTokenType functionKeyword, int argumentIndex,
			String prefix) {
		Pair<EQueryTokenType, Integer> key = new Pair<>(functionKeyword, argumentIndex);
		if (suggestionsForFunctionKeywords.containsKey(key)) {
			List<String> suggestions;
			try {
				suggestions = suggestionsForFunctionKeywords.get(key).get();
			} catch (Exception e) {
				LOGGER.error("Failed to load suggestions for function keyword {} and argument index {}",
						functionKeyword, argumentIndex, e);
				return Collections.emptyList();
			}
			// Unlike attribute and value matching, this prefix filter is case-sensitive.
			return CollectionUtils.filter(suggestions, suggestion -> suggestion.startsWith(prefix));
		}
		// Without a supplier for this keyword and argument position, the argument is treated as an
		// attribute name.
		return getAttributesStartingWith(prefix);
	}

	@Override
	protected List<String> getValuesStartingWith(String attributeName, String prefix) {
		// Resolves the typed name to the stored column spelling; null means the attribute is
		// unknown.
		attributeName = attributeNames.get(attributeName);
		if (attributeName == null) {
			return Collections.emptyList();
		}

		String lowerCasePrefix = prefix.toLowerCase();
		try {
			List<String> values = index.getKnownValues(attributeName);
			EKeyedObjectType attributeType = IKeyedObjectIndex.getColumnType(attributeName, knownColumns);
			// Static suggestions are appended to the index values before filtering, so duplicates
			// across both sources collapse below.
			if (staticSuggestions.containsKey(attributeName)) {
				values.addAll(staticSuggestions.get(attributeName));
			}
			return collectSuggestions(lowerCasePrefix, values, attributeType);
		} catch (StorageException | QueryCompilationException e) {
			return Collections.emptyList();
		}
	}

	/** Filters value suggestions based on type and prefix. */
	private static @NonNull List<String> collectSuggestions(String lowerCasePrefix, List<String> values,
			EKeyedObjectType attributeType) throws QueryCompilationException {
		// A case-insensitive set, so values differing only in case are offered once.
		CaseInsensitiveStringSet suggestions = new CaseInsensitiveStringSet();

		switch (attributeType) {
		case NUMBER:
		case STRING:
		case STRING_MAP:
		case DATE:
			suggestions.addAll(values);
			break;

		case STRING_LIST:
			for (String value : values) {
				// List values are split on commas, e.g. a stored "red,blue" offers "red" and
				// "blue" separately.
				suggestions.addAll(StringUtils.splitToList(value, ","));
			}
			break;

		default:
			throw new QueryCompilationException("Unknown type: " + attributeType, attributeType.name());
		}

		// Empty strings, such as those left by splitting "a,,b", are never suggested.
		return CollectionUtils.filter(suggestions,
				s -> s.toLowerCase().startsWith(lowerCasePrefix) && !StringUtils.isEmpty(s));
	}
}
