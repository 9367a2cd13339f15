package org.solmerio.engine.persistence.index;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;

/**
 * Searches index classes.
 */
public class IndexCrawler {

	/** Log4j logger of this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Instance. */
	private static final IndexCrawler INSTANCE = new IndexCrawler();

	/** Private constructor because of singleton. */
	private IndexCrawler() {
		/* singleton */
	}

	/**
	 * Returns singleton instance.
	 *
	 * @return the instance.
	 */
	public static IndexCrawler getInstance() {
		return INSTANCE;
	}

	/** Collects all global indices. */
	public Collection<Class<? extends IGlobalIndex>> collectGlobalIndices(
			BundleInfo bundleInfo) throws AssertionError {
		// Only classes annotated with AIndex that can be assigned to IGlobalIndex are returned.
		return collectIndices(bundleInfo, IGlobalIndex.class);
	}


	/**
	 * Looks for indexes annotated with {@link AIndex} that are assignable to
	 * the given index type.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IStorageIndex> Collection<Class<? extends T>> collectIndices(BundleInfo bundleInfo,
            Class<? extends IStorageIndex> indexTypeClass) {
		LOGGER.debug("Searching for indices:" + bundleInfo.getClassesDirectory());
		// A HashSet drops a class that is visited twice.
		final Collection<Class<? extends T>> collectedIndices = new HashSet<>();

		Predicate<Class<?>> indexClassFilter = cls -> cls
				.isAnnotationPresent(AIndex.class);

		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {
			@SuppressWarnings("rawtypes")
			@Override
			protected void visitClass(Class<?> indexClass) {
				// MetaIndex is skipped before validation and is never collected.
				if (indexClass == MetaIndex.class) {
					// ignore meta indices, which may exist in storage systems but
					// not in code
					return;
				}
				// Every annotated class is validated, including ones that are not of the requested
				// index type, so an invalid class fails the whole crawl.
				IndexValidationUtils.validateIndexClass(indexClass);
				if (indexTypeClass.isAssignableFrom(indexClass)) {
					// A raw cast is used because the visitor only gives Class<?>; the
					// isAssignableFrom check above makes the cast to T hold.
					collectedIndices.add((Class) indexClass);
					LOGGER.debug("Collected index: " + indexClass);
				}
			}
		};
		visitor.iterateThroughClasses(bundleInfo, indexClassFilter);
		return collectedIndices;
	}

}
