package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.PatternTransformationList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.RegexReplacement;

/**
 * Base class for RepositoryChange processors.
 */
public abstract class RepositoryChangesProcessorBase extends SolmeRioProcessorBase {
	/** the RepositoryChangeIndex. */
	protected RepositoryChangeIndex changeIndex;

	/** The delta of the repository changes. */
	protected KeyDelta changeDelta;

	/** The project name. */
	@ASolmeRioFieldParameter(parameter = "project", attribute = "name", description = "The project name", optional = true)
	public String projectName = null;

	/** The path transformations. */
	private PatternTransformationList pathTransformation = new PatternTransformationList();

	/** The commit to process. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Sets the svnChangesInput. */
	@ASolmeRioParameter(name = "single-repositorychanges", minOccurrences = 1, maxOccurrences = 1, description = "Sets the source for the repository changes.")
	public void setSvnChangesInput(
			@ASolmeRioAttribute(name = "r-index", description = "The index used for the repository changes.") RepositoryChangeIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta of the changes in the content store.") KeyDelta delta) {
		changeIndex = index;
		changeDelta = delta;
	}

	/** Adds a new path transformation pattern. */
	@ASolmeRioParameter(name = "path-transformation-pattern", description = "Adds a path transformation pattern.")
	public void addPathTransformation(
			@ASolmeRioAttribute(name = "regex", description = "The regex for matching.") String regex,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement.") String replacement)
					throws SolmeRioException {
		try {
			pathTransformation.add(new RegexReplacement(regex, replacement));
		} catch (PatternSyntaxException e) {
			throw CommonUtils.wrapPatternSyntaxException(e);
		}
	}

	/** Adds a new path prefix transformation pattern. */
	@ASolmeRioParameter(name = "path-transformation-prefix", description = "Adds a path prefix transformation pattern.")
	public void addPathPrefixTransformation(
			@ASolmeRioAttribute(name = "prefix", description = "The regex for matching.") String prefix,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement.") String replacement)
					throws SolmeRioException {
		// The prefix is quoted, so regex metacharacters in it are matched literally, and the ^
		// anchors the match at the start of the path.
		addPathTransformation("^" + Pattern.quote(prefix), replacement);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {

		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		if (!pathAndRevisions.isEmpty()) {
			List<RepositoryChangeEntry> allEntries = changeIndex.getEntriesForCommit(commit);
			// A single key that starts with the empty marker means the commit has no changes; this
			// is still reported, with empty lists and the flag set to true.
			if (pathAndRevisions.size() == 1
					&& pathAndRevisions.get(0).startsWith("###empty###")) {
				processChangedEntries(new ArrayList<>(), new ArrayList<>(), true);
			} else {
				// here the contract is that if the changesList contains any elements,
				// then allEntries also needs to contain some. Still we need to find the
				// first path to see if we have just changed it.
				String firstPath = allEntries.stream().map(RepositoryChangeEntry::getRepositoryPath)
						.min(Comparator.naturalOrder())
						.orElseThrow(() -> new SolmeRioException("Expected non-empty set of changed paths!"));

				// The flag tells subclasses whether this delta contains the lexicographically
				// smallest path of the commit.
				List<RepositoryChangeEntry> entries = changeIndex.getEntries(pathAndRevisions, false);
				boolean entriesContainsFirstPath = entries.stream().map(RepositoryChangeEntry::getRepositoryPath)
						.anyMatch(path -> path.equals(firstPath));

				processChangedEntries(entries, allEntries, entriesContainsFirstPath);
			}
		}
		return null;
	}

	/**
	 * Process the delta of changed paths. Do not alter the order of the
	 * changedEntries.
	 * 
	 * @param entries
	 *            list of changed paths with all available information. Can be empty.
	 * @param allEntries
	 *            list of all changed paths. Can be empty.
	 * @param entriesContainsFirstPath
	 *            True, if the first path contained in allEntries also occurs in entries.
	 * @throws SolmeRioException
	 */
	protected abstract void processChangedEntries(List<RepositoryChangeEntry> entries,
			List<RepositoryChangeEntry> allEntries, boolean entriesContainsFirstPath)
					throws SolmeRioException;

	/** Returns the uniform path for a certain change. */
	protected String getUniformPath(RepositoryChangeEntry change) {
		return transformPath(change.getRepositoryPath());
	}

	/** Returns the uniform origin path for a certain change. */
	protected String getUniformOriginPath(RepositoryChangeEntry change) {
		return transformPath(change.getOriginPath());
	}

	/**
	 * Applies the path transformations and then prepends the project name if available.
	 */
	private String transformPath(String path) {
		if (path == null) {
			return null;
		}

		// Transformations are applied in the order they were added, before the project name is
		// prepended.
		if (!pathTransformation.isEmpty()) {
			path = pathTransformation.applyTransformation(path);
		}

		return UniformPathUtils.prependProject(projectName, path);
	}
}
