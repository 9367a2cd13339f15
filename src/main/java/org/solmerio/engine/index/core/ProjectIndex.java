package org.solmerio.engine.index.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Global index containing entries for all projects.
 * <p>
 * The alias cache is maintained here directly and every modification to the
 * projects must pass through this class. Calling methods directly on the store
 * could lead to a corrupted cache.
 * 
 */
@Index(name = "projects")
public class ProjectIndex extends SerializationBasedValueIndexBase<ProjectInfo>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "projects";

	/** Channel for the alias cache. */
	public static final String ALIAS_CACHE_CHANNEL = AliasCache.class
			.getSimpleName();

	/** Cache for alias queries. */
	private static AliasCache aliasCache;

	/** Constructor. @see SerializationBasedValueIndexBase */
	public ProjectIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets up the alias cache if it wasn't set up before. Only the first call
	 * of this method has an effect. All later calls are no-ops.
	 */
	public static synchronized void initializeAliasCache(
			IMessageBroker messageBroker) {
		// The cache is static and shared by all instances. Only the broker from the first call is
		// used; brokers passed later are ignored.
		if (aliasCache == null) {
			aliasCache = new AliasCache(messageBroker);
		}
	}

	/**
	 * @return alias cache, the call to this method requires that
	 *         {@link #initializeAliasCache(IMessageBroker)} has been called
	 *         before.
	 */
	private synchronized static AliasCache accessCache() {
		// Every alias lookup and invalidation goes through here, so using either before
		// initialization fails this assertion.
		CCSMAssert.isNotNull(aliasCache,
				"Alias cache must be initialized using initializeAliasCache before!");
		return aliasCache;
	}

	/**
	 * Finds a project by its alias. Returns null if the alias could not be
	 * found.
	 */
	private ProjectInfo findProjectForAlias(String alias)
			throws StorageException {
		// The shared cache uses this index only as the source when it has to rebuild.
		return accessCache().findProjectForAlias(alias, this);
	}

	/**
	 * Invalidates the global alias cache. This method must be called if the
	 * alias index of a project was modified.
	 */
	public static void invalidateAliasCache() {
		// The local map is not cleared directly. The broker message reaches every registered
		// AliasCache, including this one, through receive.
		accessCache().invalidate();
	}

	/** Not supported, use {@link #setProject(ProjectInfo)} instead. */
	@Override
	public void setOrMergeValue(String key, ProjectInfo value,
			BinaryOperator<ProjectInfo> mergeFunction)
			throws UnsupportedOperationException {
		// All write paths other than setProject are blocked, because only setProject keeps the
		// alias cache consistent.
		throw new UnsupportedOperationException(
				"Use setProject instead.");
	}

	/** Not supported, use {@link #setProject(ProjectInfo)} instead. */
	public void setOrMergeValues(
			PairList<String, ProjectInfo> keysAndValues,
			BinaryOperator<ProjectInfo> mergeFunction) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/** Stores the given project information. */
	public void setProject(ProjectInfo projectInfo) throws StorageException {
		CCSMAssert.isNotNull(projectInfo);
		CCSMAssert.isNotNull(projectInfo.getId());

		// The project's alias may have changed, so cached alias mappings must be dropped on every
		// write.
		invalidateAliasCache();
		super.setValue(projectInfo.getId(), projectInfo);
	}

	/** Not supported, use {@link #setProject(ProjectInfo)} instead. */
	@Override
	public void setValue(String key, ProjectInfo value) {
		throw new UnsupportedOperationException(
				"Use setProject instead.");
	}

	/** Not supported, use {@link #setProject(ProjectInfo)} instead. */
	@Override
	public void setValues(PairList<String, ProjectInfo> values) {
		throw new UnsupportedOperationException("Use setProject instead.");
	}

	/** Removes the given project. */
	@Override
	public void removeValue(String projectId) throws StorageException {
		super.removeValue(projectId);
		// A removed project's alias must stop resolving.
		invalidateAliasCache();
	}

	/** Not supported, use {@link #removeValue(String)} for every project. */
	@Override
	public void removeValues(Collection<String> keys) {
		throw new UnsupportedOperationException("Use removeValue instead.");
	}

	/**
	 * Not supported. Use {@link #resolveProject(String)} or in special cases
	 * {@link #getProjectWithoutAliasResolution(String)} instead.
	 */
	@Override
	public ProjectInfo getValue(String key) {
		// Callers must choose explicitly whether aliases are resolved. The internal reads below
		// use super.getValue to bypass this.
		throw new UnsupportedOperationException(
				"Use resolveProject or in special cases getProjectWithoutAliasResolution instead.");
	}

	/**
	 * Gets project information for the given project name or alias. Returns
	 * <code>null</code> if there is no such project.
	 */
	public ProjectInfo resolveProject(String projectIdOrAlias)
			throws StorageException {
		// Aliases are checked first, so an alias equal to another project's id resolves to the
		// aliased project.
		ProjectInfo projectInfo = findProjectForAlias(projectIdOrAlias);
		if (projectInfo == null) {
			projectInfo = super.getValue(projectIdOrAlias);
		}
		return projectInfo;
	}

	/**
	 * Gets project information for the given project name. Returns
	 * <code>null</code> if there is no such project. This methods does not
	 * handle aliases.
	 */
	public ProjectInfo getProjectWithoutAliasResolution(String projectId)
			throws StorageException {
		return super.getValue(projectId);
	}

	/**
	 * Tries to resolve a project alias to the project id. Returns the given
	 * string if it is no known alias and null if it is null.
	 */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		// Returning early skips the cache, so null input works even before the alias cache is
		// initialized.
		if (projectIdOrAlias == null) {
			return null;
		}
		ProjectInfo project = findProjectForAlias(projectIdOrAlias);
		if (project != null) {
			return project.getId();
		}
		return projectIdOrAlias;
	}

	/** Resolves Ant patterns matching the project aliases or ids. */
	public Set<String> resolvePatterns(List<String> crossAnnotationProjects)
			throws StorageException {
		Set<String> matchingProjectIds = new HashSet<String>();
		// All projects are loaded once and matched against every pattern.
		List<ProjectInfo> allProjectInfos = getAllEntries()
				.extractSecondList();
		List<Pattern> projectPatterns = CollectionUtils.map(
				crossAnnotationProjects,
				projectAntString -> AntPatternUtils.convertPattern(
						projectAntString, true));
		for (Pattern projectAliasOrIdPattern : projectPatterns) {
			// The set merges matches across patterns, so a project matched by several patterns
			// appears once.
			matchingProjectIds
					.addAll(CollectionUtils.filterAndMap(allProjectInfos,
							projectInfo -> matchesAliasOrId(projectInfo,
									projectAliasOrIdPattern),
							ProjectInfo::getId));
		}
		return matchingProjectIds;
	}

	/**
	 * Returns true if the given pattern matches the alias or the id of the
	 * given project
	 * 
	 * @param projectInfo
	 *            The project information to match against
	 * @param projectAliasOrIdPattern
	 *            The pattern to match
	 * @return Returns true if the given pattern matches the alias or the id of
	 *         the given project
	 */
	private static boolean matchesAliasOrId(ProjectInfo projectInfo,
			Pattern projectAliasOrIdPattern) {
		boolean matches = projectAliasOrIdPattern.matcher(projectInfo.getId())
				.matches();
		String alias = projectInfo.getAlias();
		if (alias != null) {
			// The id is always tested; the alias is tested only when one is set.
			matches |= projectAliasOrIdPattern.matcher(projectInfo.getAlias())
					.matches();
		}
		return matches;
	}

	/** Cache for project information by alias. */
	private static class AliasCache implements IMessageListener {

		/**
		 * Maps aliases to project ids. If this is <code>null</code> the cache
		 * is invalid (synchronized on this).
		 */
		private Map<String, ProjectInfo> cache;

		/** The message broker to invalidate the other cache instances. */
		private final IMessageBroker messageBroker;

		/** Constructor. */
		AliasCache(IMessageBroker messageBroker) {
			this.messageBroker = messageBroker;
			// Registering on the same channel it sends on means this instance also receives its
			// own invalidations.
			messageBroker.registerListener(ALIAS_CACHE_CHANNEL, this);
		}

		/** Finds the project with the given alias. */
		synchronized ProjectInfo findProjectForAlias(String alias,
				ProjectIndex projectIndex) throws StorageException {
			// Only rebuild the cache if it was invalidated.
			if (cache == null) {
				// The rebuild reads all projects while holding this cache's lock.
				updateCache(projectIndex);
			}
			return cache.get(alias);
		}

		/** Invalidates the cache. */
		@Override
		public synchronized void receive(String message) {
			// Only marks the cache invalid; the next lookup rebuilds it lazily.
			cache = null;
		}

		/** Invalidates the cache. */
		public synchronized void invalidate() {
			messageBroker.sendMessage(ALIAS_CACHE_CHANNEL,
					ALIAS_CACHE_CHANNEL);
		}

		/** Updates the cache with the given (non-null) source. */
		private synchronized void updateCache(ProjectIndex projectIndex)
				throws StorageException {
			cache = new HashMap<String, ProjectInfo>();
			for (ProjectInfo project : projectIndex.getAllEntries()
					.extractSecondList()) {
				if (project.getAlias() != null) {
					// If two projects share an alias, the one iterated last wins.
					cache.put(project.getAlias(), project);
				}
			}
		}
	}

}
