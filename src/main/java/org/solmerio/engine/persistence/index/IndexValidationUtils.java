package org.solmerio.engine.persistence.index;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * General helper-functionality around index definitions.
 */
public final class IndexValidationUtils {

	/** Set containing all allowed public interfaces for storage indices. */
	public static final Set<Class<? extends IStorageIndex>> ALLOWED_STORAGE_INTERFACES
			= CollectionUtils.asHashSet(
			IGlobalIndex.class,
			IProjectIndex.class,
			IProjectIndexWithDynamicName.class
	);

	private IndexValidationUtils() {
	}

	/**
	 * Validates the given class as an index within the persistence framework, to ensure conventions around index
	 * definitions are enforced.
	 *
	 * @throws IllegalStateException if the given {@link Index} has not been valid.
	 * @see Index @Index
	 * @see #ALLOWED_STORAGE_INTERFACES
	 */
	public static void validateIndexClass(Class<?> indexClass) {
		if (!indexClass.isAnnotationPresent(Index.class)) {
			throw new IllegalStateException(indexClass.getName() + " is not annotated with @"
					+ Index.class.getSimpleName() + "!");
		}

		if (!IStorageIndex.class.isAssignableFrom(indexClass)) {
			throw new IllegalStateException(indexClass.getName() + " is annotated with @"
					+ Index.class.getSimpleName() + " but does not implement "
					+ IStorageIndex.class.getSimpleName() + "!");
		}

		// Counts how many of the allowed interfaces the class implements, including those
		// inherited through supertypes.
		int countImplementedStorageInterfaces = (int) ALLOWED_STORAGE_INTERFACES.stream()
				.filter(storageInterface -> storageInterface.isAssignableFrom(indexClass))
				.count();

		// A class implementing IStorageIndex but none of the allowed interfaces is rejected, even
		// though it passed the check above.
		if (countImplementedStorageInterfaces == 0) {
			throw new IllegalStateException(indexClass.getName() + " is annotated with @"
					+ Index.class.getSimpleName()
					+ " but does not implement exactly one of the following interfaces: "
					+ ALLOWED_STORAGE_INTERFACES.toString());
		}

		// Allow the client facing meta-index to implement all of these interfaces
		if (countImplementedStorageInterfaces > 1 && indexClass != MetaIndex.class) {
			throw new IllegalStateException(indexClass.getName()
					+ " implements more than one of the following interfaces: " + ALLOWED_STORAGE_INTERFACES.toString());
		}
	}
}
