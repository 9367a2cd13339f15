package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Factory to obtain lookup environments for type resolvers for concrete files.
 * Lookup environments have to take module boundaries into account: Each file
 * may only see types in its own module as well as in the modules it references.
 */
public class TypeLookupEnvironmentFactory {

	/** This map allows lookup of type information by the id of their primary file. */
	private final Map<String, TypeInfo> uniformPathToTypes = new CaseInsensitiveMap();

	/** The map of source files to (potential) host modules for these files. */
	private final SetMap<String, ProjectModule> sourceFileToProjectModules = new SetMap<String, ProjectModule>() {

		/** {@inheritDoc} */
		@Override
		protected Map<String, Set<ProjectModule>> createUnderlyingMap() {
			// Case-insensitive keys, so a uniform path finds its modules regardless of letter
			// case, matching the lookup in uniformPathToTypes.
			return new CaseInsensitiveMap();
		}

		private static final long serialVersionUID = 1L;
	};

	/**
	 * This map allows name based lookup of project modules for module reference
	 * handling.
	 */
	private final CaseInsensitiveMap<ProjectModule> projectModulesByName = new CaseInsensitiveMap();

	/**
	 * The set of lookup environments for different sets of project modules.
	 */
	private final Map<String, ITypeLookupEnvironment> lookupEnvironmentCache = new HashMap<>();

	/**
	 * Lookup environment that contains all known types.
	 */
	private TypeLookupEnvironment allTypesLookupEnvironment = null;

	/**
	 * Initializes lookup structures.
	 */
	public TypeLookupEnvironmentFactory(TypeIndex typeIndex, ProjectModuleIndex projectModuleIndex) throws StorageException {
		PairList<String, ProjectModule> projectModules = projectModuleIndex.getAllEntries();
		for (int i = 0; i < projectModules.size(); i++) {
			ProjectModule projectModule = projectModules.getSecond(i);
			projectModulesByName.put(projectModules.getFirst(i), projectModule);

			for (String sourceFile : projectModule.getSourceFiles()) {
				// A file may be listed by several modules; the set map keeps every module that
				// claims it.
				sourceFileToProjectModules.add(sourceFile, projectModule);
			}
		}
		uniformPathToTypes.putAll(typeIndex.getUniformPathToTypesMap());
	}

	/**
	 * Returns the {@link ITypeLookupEnvironment} for given unit uri.
	 */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath, ELanguage language) {
		Set<ProjectModule> sourceModules = sourceFileToProjectModules.getCollection(uniformPath);
		// A file that belongs to no module sees every known type instead of a module-restricted
		// subset.
		if (sourceModules == null || sourceModules.isEmpty()) {
			// Built on first request per PHP flag and then shared by all later callers without
			// modules that have the same PHP flag.
			String allTypesKey = "\0all:" + (language == ELanguage.PHP);
			ITypeLookupEnvironment cachedAllTypes = lookupEnvironmentCache.get(allTypesKey);
			if (cachedAllTypes == null) {
				allTypesLookupEnvironment = new TypeLookupEnvironment(uniformPathToTypes.values(),
						language == ELanguage.PHP);
				lookupEnvironmentCache.put(allTypesKey, allTypesLookupEnvironment);
				cachedAllTypes = allTypesLookupEnvironment;
			}
			return cachedAllTypes;
		}
		// The key depends on the module set and the PHP flag, so all files with the same modules
		// and flag share one cached environment.
		String cacheKey = makeCacheKey(sourceModules) + "|" + (language == ELanguage.PHP);
		if (lookupEnvironmentCache.containsKey(cacheKey)) {
			return lookupEnvironmentCache.get(cacheKey);
		}

		// Visible types are those of the file's own modules plus the modules they reference
		// directly; references of referenced modules are not followed.
		Set<TypeInfo> visibleTypes = new HashSet<>();
		visibleTypes.addAll(getVisibleTypes(sourceModules));
		TypeLookupEnvironment lookupEnvironment = new TypeLookupEnvironment(visibleTypes, language == ELanguage.PHP);
		lookupEnvironmentCache.put(cacheKey, lookupEnvironment);
		return lookupEnvironment;
	}

	/**
	 * Returns the set of {@link TypeInfo}s that are visible for these modules.
	 */
	private Set<TypeInfo> getVisibleTypes(Set<ProjectModule> sourceModules) {
		Set<ProjectModule> visibileModules = getReferencedModules(sourceModules);
		Set<String> visibleFiles = new HashSet<>(getContainedFiles(sourceModules));

		visibleFiles.addAll(getContainedFiles(visibileModules));
		return getTypesForFiles(visibleFiles);
	}

	/**
	 * Returns the set of source files contained in the given modules.
	 */
	private static Set<String> getContainedFiles(Set<ProjectModule> modules) {
		Set<String> visibleFiles = new HashSet<>();
		for (ProjectModule module : modules) {
			visibleFiles.addAll(module.getSourceFiles());
		}
		return visibleFiles;
	}

	/**
	 * Returns the set of {@link TypeInfo}s for a given set of source file uris.
	 */
	private Set<TypeInfo> getTypesForFiles(Set<String> files) {
		Set<TypeInfo> visibleTypes = new HashSet<>();
		for (String file : files) {
			TypeInfo typeInfo = uniformPathToTypes.get(file);
			// Files that define no types have no entry and are skipped.
			if (typeInfo != null) {
				visibleTypes.add(typeInfo);
			}
		}
		return visibleTypes;
	}

	/**
	 * Returns the set of modules referenced in the given source modules.
	 */
	private Set<ProjectModule> getReferencedModules(Set<ProjectModule> sourceModules) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (ProjectModule sourceModule : sourceModules) {
			referencedModules.addAll(getReferencedModules(sourceModule));
		}
		return referencedModules;
	}

	/**
	 * Returns the set of modules referenced by the given module.
	 */
	private Set<ProjectModule> getReferencedModules(ProjectModule module) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (String moduleReference : module.getModuleReferences()) {
			ProjectModule resolvedModule = resolveModuleReference(moduleReference);
			// References that match no known module are dropped silently.
			if (resolvedModule != null) {
				referencedModules.add(resolvedModule);
			}
		}
		return referencedModules;
	}

	/**
	 * Applies some heuristics to resolve module references.
	 */
	private ProjectModule resolveModuleReference(String moduleReference) {
		// An exact name match (ignoring case) wins; only then is a suffix match tried.
		if (projectModulesByName.containsKey(moduleReference)) {
			return projectModulesByName.get(moduleReference);
		}
		// The first module name in key order that ends the reference wins, e.g. reference
		// "lib/core" resolves to module "core". With several suffix matches, the result depends on
		// map iteration order.
		for (String moduleName : projectModulesByName.keySet()) {
			if (StringUtils.endsWithIgnoreCase(moduleReference, moduleName)) {
				return projectModulesByName.get(moduleName);
			}
		}
		return null;
	}

	/**
	 * Computes the cache key for a given unit. This is computed from the project
	 * modules, sorted and concatenated via {@link StringUtils#concat}. So strictly
	 * speaking distinct combinations of project modules may be mapped to the same
	 * cache key. We don't handle this edge case here.
	 */
	private static String makeCacheKey(Collection<ProjectModule> projectModules) {
		// Sorting makes the key independent of set iteration order, so equal module sets give
		// equal keys.
		return StringUtils.concat(CollectionUtils.sort(projectModules));
	}
}
