/*
 * Collects the uniform paths of deleted repository elements from a list of change entries, keeping
 * only those whose repository path passes the configured include and exclude patterns. The
 * patterns are registered through the two parameter methods and held in one shared pattern-support
 * object, which processChangedEntries later consults for each entry. The result is an array of
 * uniform paths in the same order as the matching entries.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts lists of deleted uniform paths from repository delta index updates.
 */
@ASolmeRioProcessor(description = "Extracts the list of uniform paths to be deleted based on repository changes.")
public class RepositoryDeletionsExtractor extends RepositoryChangesProcessorBase<String[]> {

	/** Pattern support for include and exclude pattern. */
	protected final IncludeExcludeAntPatternSupport patternSupport = new IncludeExcludeAntPatternSupport();

	/** An include pattern. */
	@ASolmeRioParameter(name = "include", minOccurrences = 1, description = "Add a pattern for elements to include during scope creation. "
			+ "At least one pattern is required. If everything should be included, use '**'.")
	public void addIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// Each call adds one more include pattern, so several include parameters accumulate rather
		// than replace each other.
		this.patternSupport.addIncludePattern(pattern);
	}

	/** An exclude pattern. */
	@ASolmeRioParameter(name = "exclude", description = "Add a pattern for elements to exclude during scope creation.")
	public void addExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		this.patternSupport.addExcludePattern(pattern);
	}

	/**
	 * Extracts an iterable collection of uniform paths for deleted elements
	 * that match the pattern filter.
	 */
	@Override
	protected String[] processChangedEntries(List<RepositoryChangeEntry> entries) {
		List<String> uniformPaths = new ArrayList<>();
		for (RepositoryChangeEntry change : entries) {
			// An entry is kept only if it is a deletion and its raw repository path passes the
			// patterns; additions and modifications are dropped even when they match.
			if (change.getChangeType() == ERepositoryChangeType.DELETE
					&& patternSupport.isIncluded(change.getPath())) {
				// The pattern test uses the repository path, but the collected value is the
				// uniform path derived by the base class, so patterns must be written against
				// repository paths.
				uniformPaths.add(getUniformPath(change));
			}
		}

		getLogger().info("Extracted " + uniformPaths.size() + " paths for deletion!");
		return CollectionUtils.toArray(uniformPaths, String.class);
	}
}
