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
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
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
 * An index to lookup conventional path information in the context of a project.
 *  
 * This index is module specific and should never be read by the architectural
 * layer.
 */
@Index(name = PathLookupIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathLookupIndex extends StringIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "path-lookup";

	/** Cache of resolved paths. Caches the best match for a path. */
	private LoadingCache<String, Optional<String>> cache = createPathLookupCache(LogManager.getLogger());

	/** Constructor. */
	public PathLookupIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds a collection of conventional paths. These paths are
	 * case-insensitive by definition.
	 */
	public void addPaths(Collection<String> paths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();

		for (String path : paths) {
			// we invert the path in order to ensure that we get them back in the right
			// order when doing prefix lookups
			String reversedPath = normalizeAndReversePathEnsureEnding(path);

			// The key is the normalized, reversed path with a trailing separator, while the value
			// keeps the path as given; e.g. "A\B\c.txt" becomes the key "txt.c/b/a/". Paths
			// differing only in case or separator style share one key.
			pairs.add(reversedPath, path);
		}

		// New paths can change the best match of any cached path, so the whole cache is dropped
		// rather than single entries.
		cache.invalidateAll();
		setValues(pairs);
	}

	/**
	 * Normalizes the path (all separators to {@link UniformPathUtils#SEPARATOR} and casing to lowercase), then reverses it, and finally ensures an {@link UniformPathUtils#SEPARATOR}
	 * at the end. This done for certain indexing operations in this class.
	 */
	private static String normalizeAndReversePathEnsureEnding(String path) {
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Normalize path:
	 * <ol>
	 * <li>Normalize separators: replace all backward slashes with forward slashes</li> 
	 * <li>Convert to lowercase to avoid casing issues in lookups</li> 
	 * <li>Reverse the string to easy look up via prefixes later</li> 
	 * </ol>
	 */
	private static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		// Lowercasing happens before reversal, and a null path fails the assertion before any
		// index access.
		return StringUtils.reverse(UniformPathUtils.normalizeAllSeparators(path.toLowerCase()));
	}

	/**
	 * Removes a collection of conventional paths. These paths are case-insensitive
	 * by definition of this method.
	 */
	public void removePaths(Collection<String> paths) throws StorageException {
		cache.invalidateAll();
		// Uses the same normalization as addPaths, so a stored path is removed by any casing or
		// separator style of it.
		removeValues(CollectionUtils.map(paths, PathLookupIndex::normalizeAndReversePathEnsureEnding));
	}

	/**
	 * Removes the leading {@link UniformPathUtils#SEPARATOR} from a path if any.
	 * <br/>
	 * This is an util method used for the {@link #lookupSuffix(String)} and
	 * {@link #lookupPath(String)} methods.
	 */
	private static String stripLeadingSlash(String path) {
		// Turns an indexed "/a/b.txt" into "a/b.txt"; values without a leading separator pass
		// through unchanged.
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Looks up path information for a given path suffix (not necessary starting with
	 * a {@link UniformPathUtils#SEPARATOR}).
	 * <br/>
	 * Note: This method also preform case insensitive lookups since all paths are normalized
	 * to lowercase during indexing. 
	 */
	public List<String> lookupSuffix(String suffix) throws StorageException {
		// No trailing separator is added here, so the match may end mid-segment: suffix "c.txt" is
		// reversed to "txt.c", which also matches the key of "abc.txt".
		PairList<String, String> entries = getEntriesStartingWith(normalizeAndReversePath(suffix));

		return CollectionUtils.map(entries.extractSecondList(), PathLookupIndex::stripLeadingSlash);
	}

	/**
	 * Looks up path information for a given path. The result pair consists of a sub-path of the given path
	 * that is definitely recorded, together with the paths from the index that have this sub-path as suffix.
	 * The algorithm is best understood when analyzed with an example; assume we want to
	 * resolve the path x/y/z and we have the following paths available:
	 * <ol>
	 * <li>spec/xy/z</li>
	 * <li>spec/x/y/z</li>
	 * <li>spec/w/y/z</li>
	 * </ol>
	 * We will do structural lookups for the following sub-paths one by one:
	 * <ol>
	 * <li>x/y/z (1+1+1 string comparisons, 3 positive reads)</li>
	 * <li>y/z (2+2+2, 4)</li>
	 * <li>z (3+3), now we get our first match for suffix "z" and check if there still is a "/" in our
	 * string</li>
	 * <li>x (3), no match</li>
	 * </ol>
	 * In case nothing can be found, an empty result is return. In case paths were found the result includes a
	 * path to which the original path can be resolved to if the subresult is prefixed:
	 * 
	 * Assume '/a/b/c/d.txt' as the path that wants to be resolved:<br/>
	 * Indexed 'uipath.txt' -&gt; Result: ('', ['uipath.txt']) uipath.txt could resolve to the path entirely<br/>
	 * Indexed 'b/c/d.txt' -&gt; Result: ('a/', ['b/c/d.txt']) uipath.txt could resolve to the path with prefix being 'a/'<br/>
	 * Indexed 'b/d.txt' -&gt; Result: ('a/b/c/', ['b/d.txt']) uipath.txt could resolve to the path with prefix being 'a/b/c/'<br/>
	 * Indexed 'c/e.txt' -&gt; Result: ('a/b/', ['c/e.txt']) uipath.txt could resolve to the path with prefix being 'a/b/' <br/>
	 * Indexed 'd.txt' -&gt; Result: ('', ['d.txt']) multiple uipaths could resolve to the path, but at least one is fully qualified <br/>
	 * Any combinations of the formerly indexed items -&gt; ('', ['d.txt', 'uipath.txt', 'b/c/d.txt', 'b/d.txt', 'c/e.txt']) multiple uipaths could resolve to the path, all resolved are
	 * returned.
	 * 
	 */
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {
		// Example: "/a/b/c/d.txt" becomes "txt.d/c/b/a/". The string always ends with a separator,
		// so the loop runs at least once.
		String subPathReversed = normalizeAndReversePathEnsureEnding(path);
		boolean firstMatch = true;

		// Marks the end of the file name segment; for "txt.d/c/b/a/" this is 5.
		int firstSeparatorIndex = subPathReversed.indexOf('/');

		// iterate by removing path parts
		int lastSeparatorIndex;
		// Each pass drops the last reversed segment, i.e. the leading directory of the original
		// path: the prefixes tried for the example are "b/c/d.txt" fully qualified with "a", then
		// "b/c/d.txt", then "c/d.txt".
		while ((lastSeparatorIndex = subPathReversed.lastIndexOf('/')) >= 0) {
			subPathReversed = subPathReversed.substring(0, lastSeparatorIndex);

			// A path with a single segment such as "d.txt" skips this branch on the first pass and
			// gets a prefix lookup, which matches every indexed path ending in "/d.txt".
			if ((lastSeparatorIndex == firstSeparatorIndex) && !firstMatch) {
				// only the last path segment is left: look for an exact entry instead of a prefix match
				String value = getValue(StringUtils.ensureEndsWith(subPathReversed, "/"));
				if (value != null) {
					// Normalization keeps every character one character long, so the reversed
					// length maps back to a position in the original path; the returned text keeps
					// the original casing.
					return Optional.of(new Pair<>(path.substring(path.length() - subPathReversed.length()),
							Collections.singletonList(value)));
				}
				// A miss on the bare file name ends the search with an empty result.
				break;
			}
			firstMatch = false;

			// The trailing separator limits matches to whole segments, so "c/d.txt" does not match
			// an indexed "xc/d.txt".
			PairList<String, String> entries = getEntriesStartingWith(StringUtils.ensureEndsWith(subPathReversed, UniformPathUtils.SEPARATOR));
			if (!entries.isEmpty()) {
				// stripping out leading slashes as entries should be identifiers and no paths
				List<String> paths = CollectionUtils.map(entries.extractSecondList(), PathLookupIndex::stripLeadingSlash);
				// For "/a/b/c/d.txt" (length 12) matched via "txt.d/c/b" (length 9), the returned
				// text is "b/c/d.txt".
				int suffixBeginIndex = path.length() - subPathReversed.length();
				return Optional.of(new Pair<>(path.substring(suffixBeginIndex), paths));
			}
		}

		// no entry found
		return Optional.empty();
	}

	/**
	 * Perform a lookup using a cache similar to {@link #lookupPath(String)} with the exception of genuinely resolving a path back to its original mapping.<br>
	 * This behaves in the following manner:<br>
	 * 1) May return an empty {@link Optional} for paths not matched in the index.<br>
	 * 2) May return only a fraction of the indexed path that the path best matched upon if the longest suffix match of the resolved path is identical to the passed path.<br>
	 * Assume '/a/b/c/d.txt' as the path that wants to be resolved:<br/>
	 * Indexed 'b/c/d.txt' -&gt; Result: 'b/c/d.txt'<br/>
	 * Indexed 'uipath/with/prefix/.../b/c/d.txt' -&gt; Result: 'b/c/d.txt'<br/>
	 * <p>
	 * This method should be used when a best-effort resolution of a path is desired without repeatedly consulting the index.
	 * 
	 * @see #lookupPath(String)
	 */
	public Optional<String> lookupBestMatchForPath(String path) throws StorageException {
		try {
			// Guava wraps the StorageException thrown by the loader in an ExecutionException.
			return cache.get(path);
		} catch (ExecutionException e) {
			throw new StorageException("Problem loading resolved path into cache.", e);
		}
	}

	/** Creates a lookup cache to lookup specific paths faster. */
	private LoadingCache<String, Optional<String>> createPathLookupCache(Logger logger) {
		// Entries are keyed by the path as passed, so different spellings of one path are cached
		// separately; misses are cached as empty results until the next addPaths or removePaths.
		final LoadingCache<String, Optional<String>> build = CacheBuilder.newBuilder().maximumSize(10000).build(
				new CacheLoader<String, Optional<String>>() {
					@Override
					public Optional<String> load(String path) throws StorageException {
						Optional<Pair<String, List<String>>> lookupResult = PathLookupIndex.this.lookupPath(path);
						if (!lookupResult.isPresent() || CollectionUtils.isNullOrEmpty(lookupResult.get().getSecond())) {
							logger.warn("Could not find a matching uniform path for: " + path);
							return Optional.empty();
						} else {
							// important so we have a deterministic ordering in case of multiple lookup results
							List<String> possiblePaths = lookupResult.get().getSecond();
							if (possiblePaths.size() > 1) {
								// choose the shortest path first!
								possiblePaths.sort(Comparator.comparing(String::length));
								String message = "Multiple matching uniform paths for: " + path + " (choosing first):\n"
										+ StringUtils.concat(possiblePaths.subList(0, 2), "\n");
								if (possiblePaths.size() > 2) {
									message += "\n...";
								}
								logger.warn(message);
							}
							return Optional.of(possiblePaths.get(0));
						}
					}
				});
		return build;
	}
}
