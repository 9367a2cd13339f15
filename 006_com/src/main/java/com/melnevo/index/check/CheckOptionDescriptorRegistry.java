package com.melnevo.index.check;

import eu.galriro.check.framework.core.option.ICheckOption;

import org.solmerio.lib.commons.collections.ListMap;

/** Keeps track of {@link CheckOptionDescriptor}s per check identifier. */
public class CheckOptionDescriptorRegistry {

	/** Mapping from the checks to their registered options. */
	private final ListMap<String, CheckOptionDescriptor<?>> descriptors = new ListMap<>();

	/** Creates a descriptor for the given option and registers it for the check. */
	public <T> CheckOptionDescriptor<T> addFromOption(String checkIdentifier, ICheckOption<T> option) {
		// Each call adds a new entry; registering the same option twice for a check keeps both
		// descriptors.
		CheckOptionDescriptor<T> descriptor = new CheckOptionDescriptor<>(option);
		this.descriptors.add(checkIdentifier, descriptor);
		return descriptor;
	}

	/** Creates a fresh {@link CheckOptionStore} with the data of this registry. */
	public CheckOptionStore createOptionStore() {
		CheckOptionStore store = new CheckOptionStore();
		// A descriptor with no stored value passes null, not the option's default, into the store.
		for (String identifier : descriptors.getKeys()) {
			for (CheckOptionDescriptor<?> descriptor : descriptors.getCollection(identifier)) {
				store.putValue(identifier, descriptor.getName(), descriptor.getValue(), descriptor.getType());
			}
		}
		return store;
	}

}
