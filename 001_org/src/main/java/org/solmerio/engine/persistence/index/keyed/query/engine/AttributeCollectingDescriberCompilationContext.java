package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * A {@link CompilationContext} that is backed by an
 * {@link IKeyedObjectDescriber}, and that collects some info on the attributes
 * that are accesses by a query.
 * 
 *
 * @param <T>
 *            the type of the described objects
 */
public class AttributeCollectingDescriberCompilationContext<T>
		extends DescriberCompilationContext<T> {

	/** The encountered attributes and comparison values. */
	private final SetMap<String, String> accessedAttributesAndValues = new SetMap<>();

	/** Constructor. */
	public AttributeCollectingDescriberCompilationContext(IKeyedObjectDescriber<T> describer) {
		super(describer);
	}

	/** {@inheritDoc} */
	@Override
	public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue) {
		// Every access is recorded, including a null comparison value. Repeats of the same value
		// count once per attribute.
		accessedAttributesAndValues.add(attribute, comparisonValue);
		return super.getAttributeAccessor(attribute, comparisonValue);
	}

	/** @see #accessedAttributesAndValues */
	public List<String> getMultiAccessedAttributes() {
		List<String> attributes = new ArrayList<>();
		for(String attributeName : accessedAttributesAndValues.getKeys()) {
			Set<String> values = accessedAttributesAndValues.getCollection(attributeName);
			// An attribute compared against two or more distinct values, or against null, counts
			// as multi-accessed.
			if(!canBeUsedAsExactValueAttribute(values)) {
				attributes.add(attributeName);
			}
		}
		return attributes;
	}

	/** @see #accessedAttributesAndValues */
	public PairList<String, String> getExactValueAttributes() {
		PairList<String, String> attributesAndValues = new PairList<>();
		for(String attributeName : accessedAttributesAndValues.getKeys()) {
			Set<String> values = accessedAttributesAndValues.getCollection(attributeName);
			if(canBeUsedAsExactValueAttribute(values)) {
				// The set holds exactly one value here, so any element is that value.
				attributesAndValues.add(attributeName, CollectionUtils.getAny(values));
			}
		}
		return attributesAndValues;
	}

	/**
	 * Returns if this attribute can be used as a value for an exact-equals
	 * query on the current level.
	 */
	private static boolean canBeUsedAsExactValueAttribute(Set<String> values) {
		// "a = 'x' OR a = 'x'" leaves one value, so a is exact. "a = 'x' OR a = 'y'" leaves two,
		// so it is not.
		return values.size() == 1 && !values.contains(null);
	}
}
