package org.solmerio.engine.persistence.store.sharded;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A sharding strategy based on matching storage system names with regular expressions. The regular expressions are
 * checked in the order in which they are specified, so more specific regular expressions should be given first. Each
 * regular expression is associated with a directory. Names matching no expression are assigned to the last shard.
 */
public class PatternBasedShardingStrategy implements IShardingStrategy {

	/** The list of patterns and directories to consider. */
	private final PairList<String, Pattern> nameAndPattern;

	/** The base directory used to resolve relative paths. */
	private final File baseDirectory;

	/** Function to generate potential storage system names to check for. */
	private final FunctionWithException<String, List<String>, StorageException> storageSystemNamePreAdjuster;

	/**
	 * Creates a new strategy from the given list of directory name and regular expression pairs. The strategy must be
	 * non-empty. The given base directory is used to resolve any relative paths.
	 */
	public PatternBasedShardingStrategy(PairList<String, Pattern> nameAndPattern, File baseDirectory,
			FunctionWithException<String, List<String>, StorageException> storageSystemNamePreAdjuster) {
		// Shard count is the list size, and unmatched names fall back to index size - 1. An empty
		// list would give a count of zero and a fallback index of -1.
		Preconditions.checkArgument(!nameAndPattern.isEmpty(), "Name/pattern list may not be empty!");
		this.nameAndPattern = nameAndPattern;
		this.baseDirectory = baseDirectory;
		this.storageSystemNamePreAdjuster = storageSystemNamePreAdjuster;
	}

	@Override
	public int getShardCount() {
		// Each name/pattern pair is one shard, so the shard index is the position of the pair in
		// the list.
		return nameAndPattern.size();
	}

	@Override
	public File getShardDirectory(int shardIndex) {
		// The index comes straight from the list position, so an index outside [0, size[ fails in
		// the list lookup.
		String name = nameAndPattern.getFirst(shardIndex);
		if (FileSystemUtils.isAbsolutePath(name)) {
			// Absolute directory names ignore the base directory entirely.
			return new File(name);
		}
		return new File(baseDirectory, name);
	}

	@Override
	public int getShardIndexForStorageSystemName(String storageSystemName) throws StorageException {
		// Patterns are tried against the candidate names produced from the storage system name,
		// not against the raw name itself. An empty candidate list matches nothing and lands in
		// the last shard.
		List<String> matcherCandidates = storageSystemNamePreAdjuster.apply(storageSystemName);
		// The pattern loop is the outer loop, so pattern order decides precedence. An earlier
		// pattern wins even when only a later candidate matches it.
		for (int i = 0; i < nameAndPattern.size(); ++i) {
			for(String candidate : matcherCandidates) {
				// matches() requires the whole candidate to match. A pattern "foo" does not match
				// "foo-1"; it needs "foo.*".
				if (nameAndPattern.getSecond(i).matcher(candidate).matches()) {
					return i;
				}
			}
		}
		// The last shard doubles as the catch-all, whatever its own pattern is.
		return nameAndPattern.size() - 1;
	}

	/**
	 * Parses a strategy instance from the given description String. The String must consist of colon separated pairs of
	 * directory names and regular expressions. If the directory is not an absolute path, it is resolved with the given
	 * base directory.
	 */
	public static PatternBasedShardingStrategy parse(String description, File baseDirectory,
			FunctionWithException<String, List<String>, StorageException> storageSystemNamePreAdjuster)
			throws StorageException {
		// Because the whole description is split on every colon, neither a directory name nor a
		// regular expression can contain a colon. For example, "a:x.*:b:.*" gives the pairs (a,
		// x.*) and (b, .*).
		String[] parts = description.split(":");
		// An odd count means some directory has no pattern. An invalid regular expression fails
		// later in Pattern.compile with PatternSyntaxException.
		if (parts.length % 2 == 1) {
			throw new StorageException(
					"Parsing description yielded " + parts.length + " parts, but an even number is required!");
		}
		PairList<String, Pattern> nameAndPattern = new PairList<>();
		for (int i = 0; i < parts.length; i += 2) {
			nameAndPattern.add(parts[i], Pattern.compile(parts[i + 1]));
		}
		// The constructor rejects an empty pair list.
		return new PatternBasedShardingStrategy(nameAndPattern, baseDirectory, storageSystemNamePreAdjuster);
	}
}
