package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Manages the registration of submodules for a {@link GitRepositoryBase} on the parent level. A new instance of this
 * class is created for each submodule of the submodule-tree and for each submodule that each of those has registered
 * themselves. This creates the necessary tree-structure and ensures that every submodule can fetch its own submodules.
 *
 * <p>
 * Given the following example structure in the indexed repository, where A would be the root-repository, B a submodule
 * of A and C a submodule on B:
 * <pre>
 * {@code
 *   ▾ A
 *      ▾ sub_module
 *           ▾ B
 *              ▾ sub_module2
 *                  ▾ C
 *              file.java
 *        test.java
 *        }
 * </pre>
 * We would have three instances of this class. One for A, whose {@code parentRepository} is A. This
 * instance knows B as a submodule and has registered it as a {@link GitSubModuleRepository} in {@code subModules}.
 * B itself will have an own instance, which knows C and registered it as well. C will receive an empty instance,
 * because it does not register any submodules.
 */
public class RecursiveSubModuleRegistry implements ISubModuleRegistry {

	/** The URL key to be used in module config files. */
	private static final String CONFIG_URL_KEY = "url";

	/** The configured path to the sub-module */
	private static final String CONFIG_PATH_KEY = "path";

	/** The path to the module configuration. */
	private static final String GIT_MODULES_PATH = ".gitmodules";

	/** Reference to the parent repository. */
	private final GitRepositoryBase parentRepository;

	/**
	 * A map from sub-module URLs to the corresponding instance of {@link GitSubModuleRepository}. The value is
	 * <code>null</code> if the sub-module could not be created.
	 */
	private final Map<String, GitSubModuleRepository> subModules = new HashMap<>();

	/** Creates a new instance for the given parent repository. */
	public RecursiveSubModuleRegistry(GitRepositoryBase parentRepository) {
		this.parentRepository = parentRepository;
	}

	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		// A non-positive depth stops the recursion, so nesting deeper than the configured depth
		// contributes no paths and cyclic submodule references cannot recurse forever.
		if (recursionDepth <= 0) {
			return CollectionUtils.emptySet();
		}

		Set<String> paths = new HashSet<>();
		// Each nested call gets the submodule's base path, so returned paths are relative to the
		// root index path, e.g. base "" and key "sub_module" give "sub_module/file.java".
		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			// The depth is decremented once per submodule level; with depth 1 only this level's
			// submodules are crawled, not theirs.
			paths.addAll(subModuleCommit.getSubModule().crawl(subModuleCommit.getCommit(),
					getSubModulePath(basePath, entry.getKey()), recursionDepth - 1));
		}
		return paths;
	}

	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth, ILogger logger)
			throws RepositoryException {

		if (recursionDepth <= 0) {
			return Optional.empty();
		}

		// loop over all sub-modules in commit (HEAD)
		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			// The trailing slash keeps a path like "sub_module_x/a" from matching submodule
			// "sub_module".
			String subModulePath = entry.getKey() + "/";
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			// check whether path starts with sub-module path
			if (path.startsWith(subModulePath)) {

				// we matched a sub-module => we construct the path within the
				// sub-module and fetch content from there
				String pathInSubModule = StringUtils.stripPrefix(path, subModulePath);

				// The first matching submodule wins; the map is a HashMap, so if two submodule
				// paths overlap, which one matches is not defined.
				return subModuleCommit.getSubModule().getContent(pathInSubModule, subModuleCommit.getRevision(),
						recursionDepth - 1, logger);
			}
		}

		// Paths that lie in no submodule yield empty, as does exceeding the depth.
		return Optional.empty();
	}

	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> subModuleCommits = listSubModuleCommits(
				commit, parentCommit);

		for (Entry<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> entry : subModuleCommits
				.entrySet()) {

			// The unchanged depth is passed here because computeChangeEntries itself subtracts one
			// before descending.
			computeChangeEntries(entry.getValue().getFirst(), entry.getValue().getSecond(), changeSet, branchName,
					getSubModulePath(basePath, entry.getKey()), recursionDepth);
		}
	}

	/** Creates the change entries for the given commits of a single sub module. */
	private static void computeChangeEntries(GitSubModuleCommitReference commit,
			GitSubModuleCommitReference parentCommit, RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {

		// if the parent commit is null, we have an added sub-module
		// if the commit is null, we have a removed sub-module
		// if both are set, we use the generic method that diffs them
		if (parentCommit == null) {
			// An added submodule is reported as one ADD per file found by crawling its commit.
			computeSubModuleAddOrDeleteChanges(commit, changeSet, basePath, recursionDepth, ERepositoryChangeType.ADD);
		} else if (commit == null) {
			computeSubModuleAddOrDeleteChanges(parentCommit, changeSet, basePath, recursionDepth,
					ERepositoryChangeType.DELETE);
		} else {
			// Both commits belong to the same submodule instance, which listSubModuleCommits
			// guarantees by dropping pairs with different submodules.
			commit.getSubModule().createChangeEntries(commit.getCommit(), parentCommit.getCommit(), changeSet,
					branchName, basePath, recursionDepth - 1);
		}
	}

	/**
	 * Computes changes for an added or deleted submodule. Added or deleted submodules are identified by being present
	 * only in the child or the parent commit, respectively.
	 */
	private static void computeSubModuleAddOrDeleteChanges(GitSubModuleCommitReference commit,
			RepositoryChangeSet changeSet, String basePath, int recursionDepth, ERepositoryChangeType changeType)
			throws RepositoryException {
		GitSubModuleRepository subModule = commit.getSubModule();
		// Crawl uses depth minus one, matching the decrement done for modified submodules so all
		// three cases see the same depth.
		for (String path : subModule.crawl(commit.getCommit(), basePath, recursionDepth - 1)) {
			changeSet.addChange(path, changeType);
		}
	}

	/**
	 * Lists the commits of submodules in the commit and its parent commit. The submodules are identified using their
	 * path. If different submodules exist at the same path in both commits, a warning is logged because a diff cannot
	 * be computed and the corresponding entry is not added.
	 *
	 * The returned value contains an entry for each other submodule that appears in either the parent or the child
	 * commit.
	 */
	public Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> listSubModuleCommits(
			RevCommit commit, RevCommit parentCommit) throws RepositoryException {

		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> commits = new HashMap<>();
		Map<String, GitSubModuleCommitReference> subModules = listSubModules(commit);
		Map<String, GitSubModuleCommitReference> parentSubModules = listSubModules(parentCommit);

		// attach commit to existing parents (if possible)
		for (Entry<String, GitSubModuleCommitReference> entry : subModules.entrySet()) {
			String path = entry.getKey();
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			GitSubModuleCommitReference parentSubModuleCommit = parentSubModules.get(path);
			// Pairs with a null parent mark added submodules; a path whose submodule was swapped
			// for another URL is dropped entirely, so neither add nor delete is reported for it.
			if (parentSubModuleCommit == null
					|| subModuleCommit.getSubModule().equals(parentSubModuleCommit.getSubModule())) {
				commits.put(path, new Pair<>(subModuleCommit, parentSubModuleCommit));
			} else {
				getLogger().warn("Computing a diff between two different sub-modules at the same path is not supported. "
						+ "The corresponding commits are " + subModuleCommit.getRevision() + " and "
						+ parentSubModuleCommit.getRevision() + " at path '" + path + "'.");
			}
		}

		// add remaining (deleted) submodules
		for (Entry<String, GitSubModuleCommitReference> entry : parentSubModules.entrySet()) {
			String path = entry.getKey();
			// Only paths absent from the child commit count as deletions; swapped submodules were
			// already skipped above and must not be re-added here.
			if (!subModules.containsKey(path)) {
				commits.put(path, new Pair<>(null, entry.getValue()));
			}
		}

		return commits;
	}

	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		// Nothing is initialized below the depth limit, mirroring the limit used by crawl and
		// content lookup.
		if (recursionDepth <= 0) {
			return;
		}

		// Revisions are grouped per submodule so each submodule is synchronized once with all its
		// revisions rather than once per parent revision.
		ListMap<GitSubModuleRepository, String> subModulesWithCommit = new ListMap<>();
		for (String revision : revisions) {
			Optional<RevCommit> commit = parentRepository.getOptionalCommit(revision);
			if (commit.isPresent()) {
				Collection<GitSubModuleCommitReference> subModuleCommits = listSubModules(commit.get()).values();
				for (GitSubModuleCommitReference subModuleCommit : subModuleCommits) {
					subModulesWithCommit.add(subModuleCommit.getSubModule(), subModuleCommit.getRevision());
				}
			} else {
				// Unknown revisions are skipped with a warning instead of failing the whole
				// synchronization.
				logNonExistentCommitWarning(revision, parentRepository);
			}
		}

		for (GitSubModuleRepository subModule : subModulesWithCommit.getKeys()) {
			subModule.initAndSynchronizeSubModules(subModulesWithCommit.getCollection(subModule), recursionDepth - 1);
		}
	}

	private void logNonExistentCommitWarning(String revision, GitRepositoryBase repository) {
		// The message is logged through the parent's logger even when the repository named in it
		// is a submodule.
		parentRepository.getConnection().getLogger()
				.warn("Referenced commit " + revision + " does not exist in submodule " + repository.getLocation()
						+ ".");
	}

	/**
	 * Returns a map from local path to sub-module commit reference for the sub-module configuration for the given
	 * commit. A sub-module is only contained in the map if it is referenced in the commit and the referenced commit
	 * exists in the sub-module.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModules(final RevCommit commit) throws RepositoryException {

		Optional<Config> config = readSubModuleConfig(commit);

		// A commit without a readable .gitmodules file has no submodules; a malformed file is
		// treated the same way.
		if (!config.isPresent()) {
			// no submodule configuration found in the root, so we immediately
			// return without any submodules
			return CollectionUtils.emptyMap();
		}

		return listSubModulesFromConfig(commit, config.get());
	}

	private Map<String, GitSubModuleCommitReference> listSubModulesFromConfig(RevCommit commit, Config config)
			throws RepositoryException {

		Map<String, GitSubModuleCommitReference> subModulesForRevision = new HashMap<>();
		// Each subsection of each section is read as one submodule entry with its path and url
		// keys.
		for (String section : config.getSections()) {
			for (String subSection : config.getSubsections(section)) {
				String path = config.getString(section, subSection, CONFIG_PATH_KEY);
				String url = config.getString(section, subSection, CONFIG_URL_KEY);
				// The url is rewritten before lookup so different notations of the same remote
				// share one cache entry.
				url = GitUtils.rewriteGitAtUrl(url);
				// Entries whose path has no object in the commit are skipped, so a configured but
				// uncommitted submodule is ignored.
				Optional<ObjectId> id = parentRepository.getId(commit, path);

				if (id.isPresent()) {
					createSubModuleCommitForRevision(subModulesForRevision, path, url, id.get().getName());
				}
			}
		}

		return subModulesForRevision;
	}

	/**
	 * Creates the reference to the given revision of the submodule at the given url. The commit reference will be put
	 * into the subModulesForRevision map under the given path if the revision exists in the referenced submodule.
	 */
	public void createSubModuleCommitForRevision(Map<String, GitSubModuleCommitReference> subModulesForRevision,
			String path, String url, String revision) {
		Optional<GitSubModuleRepository> subModule = getCachedSubModule(url,
				() -> "Path: " + path + ", Revision: " + revision);
		if (subModule.isPresent()) {
			GitSubModuleCommitReference commitReference = new GitSubModuleCommitReference(subModule.get(), revision);

			// References to commits missing from the submodule are logged and left out, so callers
			// only ever see existing commits.
			if (commitReference.commitExists()) {
				subModulesForRevision.put(path, commitReference);
			} else {
				logNonExistentCommitWarning(revision, commitReference.getSubModule());
			}
		}
	}

	/**
	 * Returns the sub-module located at the given url. If the sub-module cannot be created, the returned Optional is
	 * empty.
	 */
	private Optional<GitSubModuleRepository> getCachedSubModule(String url, Supplier<String> messageContextSupplier) {
		// containsKey is checked rather than a null get, because a cached null records a submodule
		// that failed to be created and must not be retried.
		if (subModules.containsKey(url)) {
			return Optional.ofNullable(subModules.get(url));
		}

		Optional<GitSubModuleRepository> newSubModule = parentRepository.createSubModule(url, messageContextSupplier);

		// Failures are cached as null, so creation is attempted at most once per url for the
		// lifetime of this registry.
		subModules.put(url, newSubModule.orElse(null));

		return newSubModule;
	}

	/**
	 * Reads the sub-module config for a given commit, i.e. reads the contents of the file .gitmodules
	 * ({@link #GIT_MODULES_PATH}) at the given commit within git repository. If the file cannot be found or read, an
	 * empty Optional is returned.
	 */
	private Optional<Config> readSubModuleConfig(final RevCommit commit) throws RepositoryException {
		Optional<String> gitModuleContent = parentRepository.getTextContent(commit, GIT_MODULES_PATH, getLogger());
		if (!gitModuleContent.isPresent()) {
			return Optional.empty();
		}

		Config config = new Config();
		try {
			config.fromText(gitModuleContent.get());
		} catch (ConfigInvalidException e) {
			getLogger().warn("Submodule configuration could not be read.");
			return Optional.empty();
		}
		return Optional.of(config);
	}

	/**
	 * Computes the path of a sub-module relative to the "root" index path by appending the sub-module path and a
	 * trailing slash to the given base path. Nested sub-modules use the result for their parent as base path.
	 */
	public String getSubModulePath(String basePath, String subModulePath) {
		// For example base "sub_module/" and submodule "sub_module2" give
		// "sub_module/sub_module2/"; the trailing slash lets nested results be concatenated
		// directly.
		return basePath + subModulePath + "/";
	}

	/**
	 * Returns the {@link ILogger} associated with this object.
	 */
	private ILogger getLogger() {
		return parentRepository.getConnection().getLogger();
	}

}
