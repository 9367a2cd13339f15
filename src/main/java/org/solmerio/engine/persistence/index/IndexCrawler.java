package org.solmerio.engine.persistence.index;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.util.Collection;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;

/**
 * Uses the class indexing mechanism to detect classes that are annotated with the {@link Index} annotation.
 */
public class IndexCrawler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Instance for crawling the classes of bundles. */
	private static final IndexCrawler INSTANCE = new IndexCrawler();

	/** Returns the instance for crawling the classes of bundles. */
	public static IndexCrawler getInstance() {
		return INSTANCE;
	}

	/** Collects the global indices among the classes of the given bundle (annotated with {@link Index}). */
	public Collection<Class<? extends IGlobalIndex>> collectGlobalIndices(BundleInfo bundleInfo) {
		LOGGER.debug("Searching for indices: " + bundleInfo.getClassesDirectory());
		Collection<Class<? extends IGlobalIndex>> collectedIndices = new HashSet<>();
		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {
			@Override
			protected void visitClass(Class<?> indexClass) {
				if (indexClass == MetaIndex.class) {
					return;
				}
				IndexValidationUtils.validateIndexClass(indexClass);
				if (IGlobalIndex.class.isAssignableFrom(indexClass)) {
					collectedIndices.add(indexClass.asSubclass(IGlobalIndex.class));
					LOGGER.debug("Collected index: " + indexClass);
				}
			}
		};
		visitor.iterateThroughClasses(bundleInfo, cls -> cls.isAnnotationPresent(Index.class));
		return collectedIndices;
	}

	/**
	 * Builds a list of all global indices.
	 */
	public static Collection<Class<? extends IGlobalIndex>> collectGlobalIndices() throws AssertionError {
		return collectIndices(IGlobalIndex.class);
	}

	/**
	 * Builds a list of all indices of a specific type.
	 */
	private static <T extends IStorageIndex> Collection<Class<? extends T>> collectIndices(Class<T> indexTypeClass) {
		LOGGER.debug("Searching for indices");

		Collection<Class<? extends T>> collectedIndices = new HashSet<>();

		Iterable<Class<?>> indexClasses = ClassIndexUtils.getAnnotated(Index.class);
		for (Class<?> indexClass : indexClasses) {
			// MetaIndex implements several storage interfaces and is skipped before validation, so
			// it is never collected as a global index.
			if (indexClass == MetaIndex.class) {
				// MetaIndex supports all index types and thus is filtered here
				// artificially.
				continue;
			}

			// Every annotated class is validated, not only the ones matching the requested type,
			// so any invalid index class makes collection fail with IllegalStateException.
			IndexValidationUtils.validateIndexClass(indexClass);

			if (indexTypeClass.isAssignableFrom(indexClass)) {
				// Results go into a HashSet, so their order is unspecified.
				collectedIndices.add(indexClass.asSubclass(indexTypeClass));
				LOGGER.debug("Collected index: " + indexClass);
			}
		}

		return collectedIndices;
	}
}
