package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.tree.ICompilationContext;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Compilation context wrapping a given {@link IKeyedObjectDescriber}, collecting all used
 * attributes.
 * 
 */
public class AttributeCollectingDescriberCompilationContext<T> extends DelegatingCompilationContext<T> {

	/**
	 * Mapping from attributes that are used within the observed query to the comparison values
	 * used for them. If a given attribute is accessed multiple times, all values are recorded in
	 * the {@link Set} and a null entry is added to the set if the attribute value is checked
	 * implicitly by another check.
	 */
	private final SetMap<String, String> accessedAttributesAndValues = new SetMap<>();

	/** Constructor. */
	public AttributeCollectingDescriberCompilationContext(ICompilationContext<T> delegate) {
		super(delegate);
	}

	/** {@inheritDoc} */
	@Override
	public Predicate<T> getAttributeEqualsIgnoreCasePredicate(String key, String compareValue,
			boolean lenient) throws QueryCompilationException {
		// Recorded before delegating, so the value is kept even if the delegate throws.
		accessedAttributesAndValues.add(key, compareValue);
		return super.getAttributeEqualsIgnoreCasePredicate(key, compareValue, lenient);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String key) throws QueryCompilationException {
		// Plain accessor use records null, marking the attribute as checked in a way not bound to
		// one exact value.
		accessedAttributesAndValues.add(key, null);
		return super.getAttributeAccessor(key);
	}

	/**
	 * Returns a {@link List} of attributes that cannot be used as index values in a query index i.e.
	 * are of type {@link EKeyedObjectType#STRING_LIST} or are not checked to a single exact value in
	 * the respective queries.
	 */
	public List<String> getMultiAccessedAttributes(Map<String, EKeyedObjectType> attributeToType) {
		List<String> attributes = new ArrayList<>();
		for (String attribute : accessedAttributesAndValues.getKeys()) {
			Set<String> values = accessedAttributesAndValues.getCollection(attribute);
			// A missing entry in the type map gives a null type, which does not by itself exclude
			// the attribute.
			if (!canBeUsedAsExactValueAttribute(values, attributeToType.get(attribute))) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * Returns the attributes, paired with their single value, that can be used as index values in a
	 * query index i.e. are not of type {@link EKeyedObjectType#STRING_LIST} and are checked to a
	 * single exact value in the respective queries.
	 */
	public PairList<String, String> getExactValueAttributes(
			Map<String, EKeyedObjectType> attributeToType) {
		PairList<String, String> attributesAndValues = new PairList<>();
		for (String attribute : accessedAttributesAndValues.getKeys()) {
			Set<String> values = accessedAttributesAndValues.getCollection(attribute);
			if (canBeUsedAsExactValueAttribute(values, attributeToType.get(attribute))) {
				// The set holds exactly one element here, so any element is that single value.
				attributesAndValues.add(attribute, CollectionUtils.getAny(values));
			}
		}
		return attributesAndValues;
	}

	/** Returns all attributes that were accessed. */
	public Set<String> getAllAccessedAttributes() {
		// Returns the key set from the map itself, whose link to later recordings depends on
		// SetMap.
		return accessedAttributesAndValues.getKeys();
	}

	/**
	 * Checks if the given set of values could be used as exact values in an IKeyedObjectIndex for a
	 * given attribute of the given type.
	 */
	private static boolean canBeUsedAsExactValueAttribute(Set<String> values, EKeyedObjectType type) {
		// Only one recorded value that is not null qualifies: two different values, or any plain
		// accessor use (recorded as null), excludes the attribute. A null type (attribute missing
		// from the map) still qualifies.
		return values.size() == 1 && !values.contains(null) && type != EKeyedObjectType.STRING_LIST;
	}

}
