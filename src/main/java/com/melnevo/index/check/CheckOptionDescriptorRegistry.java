package com.melnevo.index.check;

import eu.galriro.check.framework.core.option.ICheckOption;

import org.solmerio.lib.commons.collections.ListMap;

/**
 * A registry that keeps track of all descriptors and produces a store with default values.
 */
public class CheckOptionDescriptorRegistry {

	/** All managed descriptors grouped by check identifier. */
	private final ListMap<String, CheckOptionDescriptor<?>> descriptors = new ListMap<>();

	/**
	 * Adds the given {@link CheckOption} to the registry under the given check identifier and returns a
	 * {@link CheckOptionDescriptor}.
	 */
	public <T> CheckOptionDescriptor<T> addFromOption(String checkIdentifier, ICheckOption<T> option) {
		CheckOptionDescriptor<T> descriptor = new CheckOptionDescriptor<>(option);
		// Adding the same option twice for one identifier keeps both descriptors, and both are
		// written to the store.
		descriptors.add(checkIdentifier, descriptor);
		return descriptor;
	}

	/**
	 * Creates a {@link CheckOptionStore} with identifiers provided by this registry and the values stored in the
	 * descriptors.
	 *
	 * @return Store with the descriptor values.
	 */
	public CheckOptionStore createOptionStore() {
		CheckOptionStore store = new CheckOptionStore();
		for (String identifier : descriptors.getKeys()) {
			for (CheckOptionDescriptor<?> descriptor : descriptors.getCollection(identifier)) {
				// Raw values are passed, not the retrieveValue defaults, so unset options go in as
				// null.
				store.putValue(identifier, descriptor.getName(), descriptor.getValue(), descriptor.getType());
			}
		}
		return store;
	}
}
