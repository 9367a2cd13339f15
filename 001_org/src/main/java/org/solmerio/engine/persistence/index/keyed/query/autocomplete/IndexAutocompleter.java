package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An autocompletion engine for indices extending {@link KeyedObjectIndexBase}.
 */
public class IndexAutocompleter extends QueryAutocompleterBase {

	/** The index to be completed. */
	private final KeyedObjectIndexBase<?> index;

	/**
	 * The set of all know attribute names. Since the underlying index query engine
	 * is case-insensitive, this set is as well in order to match the index
	 * behavior.
	 */
	private CaseInsensitiveStringSet attributeNames = new CaseInsensitiveStringSet();

	/**
	 * Additional suggestions for values for the different attributes of the index.
	 * The keys need to contain the exact attribute names matching the index (w.r.t.
	 * case).
	 */
	private Map<String, List<String>> staticSuggestions;

	/** Constructs a new instance. */
	public IndexAutocompleter(KeyedObjectIndexBase<?> index, Map<String, List<String>> staticSuggestions,
			int maxSuggestions) throws StorageException {
		super(maxSuggestions);
		this.index = index;
		this.staticSuggestions = staticSuggestions;

		// Attribute names are read once, here. Columns the index learns about later are never
		// offered, and a storage failure aborts construction.
		attributeNames.addAll(index.getKnownColumns().extractFirstList());
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getAttributesStartingWith(String prefix) {
		String lowerCasePrefix = prefix.toLowerCase();
		// Prefix and names are both lowered with the same call, so matching ignores case. Each
		// match is mapped through the set's get before it is returned.
		return CollectionUtils.filterAndMap(attributeNames, name -> name.toLowerCase().startsWith(lowerCasePrefix),
				attributeNames::get);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getValuesStartingWith(String attributeName, String prefix) {
		// Resolves the query's spelling against the set. A name the set does not know gives null,
		// and then no values are offered.
		attributeName = attributeNames.get(attributeName);
		if (attributeName == null) {
			return Collections.emptyList();
		}

		String lowerCasePrefix = prefix.toLowerCase();
		try {
			List<String> values = index.getKnownValues(attributeName);
			// The resolved name is used as the key because the static suggestion keys must match
			// the index's spelling exactly. staticSuggestions must not be null here.
			if (staticSuggestions.containsKey(attributeName)) {
				values.addAll(staticSuggestions.get(attributeName));
			}
			
			// Nothing here removes duplicates between index values and static suggestions.
			return CollectionUtils.filter(values, value -> value.toLowerCase().startsWith(lowerCasePrefix));
		} catch (StorageException e) {
			// the error is not surfaced, so we simply pretend we couldn't find anything
			return Collections.emptyList();
		}
	}

}
