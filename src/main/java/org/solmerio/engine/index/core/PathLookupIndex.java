package org.solmerio.engine.index.core;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index to resolve locally created physical paths to uniform ones.
 */
@Index(name = "path-lookup", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends StringIndex implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "path-lookup";

	/**
	 * The cache from local (but repo-relative) path to uniform path (maximum of
	 * one is chosen in case of ambiguity). An absent Optional indicate caching
	 * of the fact, that no matching could be found.
	 */
	private LoadingCache<String, Optional<String>> cache = createPathLookupCache(
			LogManager.getLogger());

	/** Constructor. @see StringIndex */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Add a list of known paths.
	 *
	 * @param paths
	 *            the list of known (physical) paths.
	 */
	public void addPaths(Collection<String> paths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (String path : paths) {
			// Keys are the lowercased, normalized path reversed, with a trailing separator, so a
			// prefix search on keys acts as a suffix search on paths. For example "src/Foo.java"
			// is stored under "avaj.oof/crs/" with the original path as its value.
			String reversedPath = normalizeAndReversePathEnsureEnding(path);
			pairs.add(reversedPath, path);
		}

		// Cached results, including cached misses, may change with the new entries.
		cache.invalidateAll();
		setValues(pairs);
	}

	/** Normalize path, lowercase it, reverse it and ensure it ends with a separator. */
	private static String normalizeAndReversePathEnsureEnding(String path) {
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path),
				UniformPathUtils.SEPARATOR);
	}

	/** Normalize path, lowercase it, and reverse it. */
	private static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		// Lowercasing happens before reversal, so all lookups ignore case, and paths that differ
		// only in case map to the same key.
		return StringUtils.reverse(UniformPathUtils.normalizeAllSeparators(path.toLowerCase()));
	}

	/**
	 * Remove a list of known paths.
	 *
	 * @param paths
	 *            the list of paths.
	 */
	public void removePaths(Collection<String> paths) throws StorageException {
		cache.invalidateAll();
		// Keys are built exactly as in addPaths, so removal hits the same entries.
		removeValues(CollectionUtils.map(paths,
				PathLookupIndex::normalizeAndReversePathEnsureEnding));
	}

	/** Strip the leading slash off non-toplevel paths. */
	private static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Perform a simple suffix search.
	 *
	 * @param suffix
	 *            The suffix to look for. This will be matched against the tail
	 *            of the path, which must start with a separator, if the suffix
	 *            does not. The suffix needs to match at component (that is,
	 *            separator) boundaries!
	 * @return list of all matching uniform paths.
	 */
	public List<String> lookupSuffix(String suffix) throws StorageException {
		// No separator is appended to the reversed suffix, so "foo.java" also matches
		// "barfoo.java". Only a suffix starting with "/" is restricted to component boundaries.
		PairList<String, String> entries = getEntriesStartingWith(
				normalizeAndReversePath(suffix));
		return CollectionUtils.map(entries.extractSecondList(),
				PathLookupIndex::stripLeadingSlash);
	}

	/**
	 * Look up a local (physical) path in the following way: repeatedly remove
	 * elements separated a '/' from the start of the path and perform a query
	 * for components with the suffix of this path. The first non-empty result
	 * of these queries is returned. Each time, the query string excludes the
	 * subpath, that has been removed from the path since the previous
	 * iteration. The returned pair consists of the subpath that was used for
	 * query (i.e. the "repo-relative path" portion of the local path") and the
	 * matching uniform paths.
	 *
	 * @param path
	 *            the local path
	 * @return either absent or a Pair consisting of the repo-relative path and
	 *         a collection of matching uniform paths.
	 */
	public Optional<Pair<String, List<String>>> lookupPath(String path)
			throws StorageException {

		String subPathReversed = normalizeAndReversePathEnsureEnding(path);
		boolean firstMatch = true;

		// In the reversed string this marks the end of the file-name component, which is the last
		// component of the path.
		int firstSeparatorIndex = subPathReversed.indexOf('/');
		int lastSeparatorIndex;
		// The first pass drops only the trailing separator. Each later pass drops one more leading
		// component of the original path, so longer tails are tried first.
		while ((lastSeparatorIndex = subPathReversed.lastIndexOf('/')) >= 0) {
			subPathReversed = subPathReversed.substring(0, lastSeparatorIndex);

			/*
			 * Now try a lookup. Matches require a '/' right after the path
			 * separator at the index. A firstMatch is special in that it
			 * includes the leading '/'. This separator is normally reserved
			 * for "full" subpaths.
			 */
			if ((lastSeparatorIndex != firstSeparatorIndex) || firstMatch) {
				firstMatch = false;

				// The appended separator forces a component boundary. The first non-empty result
				// is returned, so the longest matching tail wins.
				PairList<String, String> entries = getEntriesStartingWith(
						StringUtils.ensureEndsWith(subPathReversed, UniformPathUtils.SEPARATOR));

				if (!entries.isEmpty()) {
					List<String> paths = CollectionUtils.map(
							entries.extractSecondList(),
							PathLookupIndex::stripLeadingSlash);

					// For "/home/u/repo/src/Foo.java" (25 chars) and the reversed tail
					// "avaj.oof/crs" (12 chars), this gives index 13 and returns "src/Foo.java" in
					// its original case.
					int suffixBeginIndex = path.length()
							- subPathReversed.length();
					return Optional.of(new Pair<>(
							path.substring(suffixBeginIndex), paths));
				}
			}

			/*
			 * Handle exact match. We require this to be a /-terminated thing
			 * path. If present, we stop assuming this is the deepest possible
			 * one for a local path.
			 */
			else {
				// Only the file name remains here, so an exact key lookup is done instead of a
				// prefix scan.
				String value = getValue(
						StringUtils.ensureEndsWith(subPathReversed, "/"));
				if (value != null) {
					return Optional.of(new Pair<>(
							path.substring(path.length()
									- subPathReversed.length()),
							Collections.singletonList(value)));
				}
				// No further components remain, so nothing more can be tried.
				break;
			}
		}

		return Optional.empty();
	}

	/**
	 * Lookup best matching uniform path for this local, physical path.
	 * <p>
	 * This uses a rather complex matching scheme:
	 * <ol>
	 * <li>The local path is reduced to a "repository-relative" path component
	 * by counting from the end based on the components of the best matching
	 * uniform path</li>
	 * <li>This repository relative path is then matched against the known local
	 * paths like this:
	 * <ol>
	 * <li>Simple components of the path are incrementally stripped of, and an
	 * existence check is performed. The path is only stripped to one component
	 * less than the original during this stage. You can think of this step as
	 * the initial "only-up" step of the algorithm</li>
	 * <li>Once an existing path is found this way, the matching is restricted
	 * to components after this path.</li>
	 *
	 * </ol>
	 * </li>
	 * In case of ambiguities, the shortest matching uniform path is returned
	 * and a warning is generated.
	 *
	 * @param path
	 *            physical path to resolve
	 * @return either the best matching uniform path or empty, if nothing could
	 *         be found.
	 */
	public Optional<String> lookupBestMatchForPath(String path)
			throws StorageException {
		try {
			// Entries are keyed by the raw input, not the normalized path. Hits and misses both
			// stay cached until addPaths or removePaths invalidates them, or until they are
			// evicted.
			return cache.get(path);
		} catch (ExecutionException e) {
			// Guava wraps checked loader exceptions, including StorageException, in
			// ExecutionException. Unchecked ones surface as UncheckedExecutionException and are
			// not caught here.
			throw new StorageException("Problem loading resolved path into cache.",
					e);
		}
	}

	/**
	 * Create a new cache for resolved paths.
	 *
	 * @param logger
	 *            Logger for the warnings of the cache loader.
	 */
	private LoadingCache<String, Optional<String>> createPathLookupCache(
			Logger logger) {
		// Holds at most 10000 resolved paths; beyond that, entries are evicted by size.
		return CacheBuilder.newBuilder().maximumSize(10000)
				.build(new CacheLoader<String, Optional<String>>() {
					/*
					 * Load a new entry into the cache. Optional.empty is used,
					 * if nothing can be resolved for this path.
					 */
					@Override
					public Optional<String> load(String path)
							throws StorageException {
						Optional<Pair<String, List<String>>> lookupResult = lookupPath(
								path);
						if (lookupResult.isPresent()
								&& !CollectionUtils
										.isNullOrEmpty(lookupResult.get().getSecond())) {

							List<String> possiblePaths = lookupResult.get()
									.getSecond();
							if (possiblePaths.size() > 1) {
								// Shortest first. The sort is stable, so candidates of equal
								// length keep the order the index returned them in.
								possiblePaths.sort(
										Comparator.comparing(String::length));

								// Only the first two candidates are listed; "..." marks any
								// further ones.
								String message = "Multiple matching uniform paths for: "
										+ path + " (choosing first):\n"
										+ StringUtils.concat(
												possiblePaths.subList(0, 2),
												"\n");
								if (possiblePaths.size() > 2) {
									message += "\n...";
								}

								logger.warn(message);
							}

							/*
							 * Return first possible path. If there are several,
							 * these are sorted by length.
							 */
							return Optional.of(possiblePaths.get(0));
						} else {
							logger.warn(
									"Could not find a matching uniform path for: "
											+ path);
							// The miss is cached as well, so repeated lookups of the same path
							// neither query the store nor warn again until the cache is
							// invalidated.
							return Optional.empty();
						}

					}
				});
	}
}
