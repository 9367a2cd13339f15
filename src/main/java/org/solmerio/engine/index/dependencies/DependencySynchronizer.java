package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor for synchronizing the dependency index.
 */
@ASolmeRioProcessor(description = "Processor for synchronizing the dependency index")
public class DependencySynchronizer extends SolmeRioProcessorBase {

	/** Input for scope */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index holding the source files")
	public TokenElementIndex contentIndex;

	/** Binary element index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index", description = "The index holding the binary files content")
	public BinaryElementIndex binaryElementIndex;

	/** Simulink info index. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index", description = "The index holding information on Simulink models and the elements they contain.")
	public SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Data dictionary index. */
	private SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** External dependency index. */
	private ExternalDependencyIndex externalDependencyIndex;

	/** External dependency delta. */
	private KeyDelta externalDependencyDelta;

	/** Dependency index to write to */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "rw-index", description = "The dependency index to write to.")
	public DependencyListIndex dependencyIndex;

	/** Dependency index to write to */
	@ASolmeRioFieldParameter(parameter = "inverse-dependencies", attribute = "rw-index", description = "The inverse dependency index to write the to")
	public DependencyListIndex inverseDependencyIndex;

	/** Dependency index to write to */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "rw-index", description = "The type dependency index to write to.")
	public TypeDependencyIndex typeDependencyIndex;

	/** Project module index containing project modules */
	@ASolmeRioFieldParameter(parameter = "project-modules", attribute = "r-index", description = "The index holding the project modules")
	public ProjectModuleIndex projectModuleIndex;
	
	/** Determines third-party types should be included. */
	@ASolmeRioFieldParameter(parameter = "third-party-dependencies", optional = true, attribute = "include", description = "Wether to include third-party dependencies")
	public boolean includeThirdPartyDependencies;
	
	/** Name of optional processor parameter to include intermediary types into ABAP call chains.*/
	public static final String INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME = "include-intermediary-types-in-call-chain";

	/** Determines intermediary types should be included. */
	@ASolmeRioFieldParameter(parameter = INCLUDE_INTERMEDIARY_TYPES_IN_CALL_CHAIN_OPTION_NAME, optional = true, attribute = "include", description = "Wether to include intermediary types in ABAP call chains")
	public boolean includeIntermediaryTypesInCallChain = false;

	/** The type index to get the type bindings. */
	private TypeIndex typeIndex;

	/** Delta on the type index. */
	private KeyDelta typeDelta;

	/** Delta on the data dictionary index. */
	private KeyDelta simulinkDataDictionaryDelta;

	/** Variable write index */
	@ASolmeRioFieldParameter(parameter = "variable-write-dependencies", attribute = "rw-index", description = "The index holding the variable write dependencies. This is only relevant " +
			"for specific programming languages.")
	public VariableWriteDependencyIndex variableWriteIndex;

	/** Initialize type index and delta. */
	@ASolmeRioParameter(name = "types", minOccurrences = 1, maxOccurrences = 1, description = "The type index with information on the type names")
	public void setTypeIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") TypeIndex typeIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta typeDelta) {
		this.typeIndex = typeIndex;
		this.typeDelta = typeDelta;
	}

	/** Initialize external dependency index and delta. */
	@ASolmeRioParameter(name = "external-dependencies", minOccurrences = 1, maxOccurrences = 1, description = "The external dependency index")
	public void setExternalDependencyIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") ExternalDependencyIndex externalDependencyIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta externalDependencyDelta) {
		this.externalDependencyIndex = externalDependencyIndex;
		this.externalDependencyDelta = externalDependencyDelta;
	}

	/** Initialize data dictionary index and delta. */
	@ASolmeRioParameter(name = "simulink-data-dict", minOccurrences = 1, maxOccurrences = 1, description = "The data dictionary index")
	public void setDataDictionaryIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index") SimulinkDataDictionaryIndex dataDictionaryIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta dataDictionaryDelta) {
		simulinkDataDictionaryIndex = dataDictionaryIndex;
		simulinkDataDictionaryDelta = dataDictionaryDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Type index keys are turned into uniform paths, so a file declaring several types can
		// appear more than once here; the union below collapses such duplicates.
		List<String> deletedPaths = TypeIndex
				.getUniformPathsFromDelta(typeDelta.getDeletedKeysAsStrings());
		List<String> modifiedPaths = TypeIndex
				.getUniformPathsFromDelta(typeDelta.getAddedOrChangedKeysAsStrings());
		Set<String> modifiedOrDeletedPaths = CollectionUtils.unionSet(modifiedPaths, deletedPaths); 

		// Unregister the variable writes of changed files before extracting any information, as the
		// extraction may need the writes of other files.
		unregisterVariableWrites(modifiedOrDeletedPaths);

		// Built from the inverse index before it is rewritten below, so dependents of changed or
		// deleted files are still found through the old entries.
		Set<String> pathsToUpdate = getPathsToUpdate(deletedPaths, modifiedPaths);

		// Any change to a data dictionary, even a deletion, forces a full rebuild of every file in
		// the type index, since which files use a dictionary is not tracked.
		if (!simulinkDataDictionaryDelta.getAllKeysAsStrings().isEmpty()) {
			pathsToUpdate = new HashSet<>(typeIndex.getAllFiles());
		}

		PairList<String, ArrayList<String>> fileDependencies = new PairList<>();
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = new PairList<>();

		// Both pair lists are filled in the same element order, so index i in one refers to the
		// same file in the other.
		collectDependencies(pathsToUpdate, fileDependencies, typeDependencies);

		// delete existing dependencies so existing entries are overwritten
		Set<String> pathsToClear = new HashSet<>(modifiedOrDeletedPaths);
		pathsToClear.addAll(pathsToUpdate);
		DependencyIndexBase.removeInverseDependencies(dependencyIndex, inverseDependencyIndex,
				new ArrayList<>(pathsToClear));

		// delete dependencies for deleted files
		dependencyIndex.removeValues(deletedPaths);
		// Deleted files get no new entries below, so without these removals their stale keys would
		// stay in all three indexes.
		inverseDependencyIndex.removeValues(deletedPaths);
		typeDependencyIndex.removeValues(deletedPaths);

		// Type dependencies are written before file dependencies; both come from the same
		// collected data, so order here has no effect on content.
		typeDependencyIndex.setValues(typeDependencies);

		// add new dependencies
		dependencyIndex.setValues(fileDependencies);

		// rebuild inverse dependencies
		DependencyIndexBase.updateInverseDependencies(inverseDependencyIndex, fileDependencies);

		// The processor writes only into its indexes and yields no result object.
		return null;
	}

	/**
	 * Get a set containing all files whose content has been added/changed, all files that depend on a deleted or added/changed file, and all files whose externally
	 * uploaded dependencies have been added, changed or deleted. Deleted files are not contained.
	 */
	private Set<String> getPathsToUpdate(List<String> deletedPaths, List<String> modifiedPaths) throws StorageException {
		Set<String> pathsToUpdate = new HashSet<>(modifiedPaths);
		// A file depending on a deleted one must be re-analyzed so its edge to the vanished file
		// is dropped.
		pathsToUpdate.addAll(getInverseDependencies(deletedPaths));

		pathsToUpdate.addAll(getInverseDependencies(modifiedPaths));

		// deleted paths do not need to be analyzed
		pathsToUpdate.removeAll(deletedPaths);

		// files with added, changed or deleted external dependencies
		pathsToUpdate
				.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta
						.getAddedOrChangedKeysAsStrings()));
		
		// Files with deleted external uploads are added after the removal of deleted paths, so
		// such a path can be re-analyzed even if it was deleted; missing content is filtered out
		// later by the null check.
		pathsToUpdate
				.addAll(PartitionIndexBase.getUniformPaths(externalDependencyDelta
						.getDeletedKeysAsStrings()));

		return pathsToUpdate;
	}

	/** Collect all file and type dependencies. */
	private void collectDependencies(Collection<String> paths,
			PairList<String, ArrayList<String>> fileDependencies,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies) throws StorageException,
			SolmeRioException {
		TypeLookupEnvironmentFactory lookupFactory = new TypeLookupEnvironmentFactory(typeIndex,
				projectModuleIndex);

		// get required information
		ArrayList<String> pathList = new ArrayList<>(paths);
		// Paths without content, such as deleted files reached through external dependency keys,
		// yield null and are dropped here.
		List<TokenElementInfo> elements = CollectionUtils.filter(contentIndex.getValues(pathList),
				Objects::nonNull);
		// Writes of all files in this batch are registered before any extraction, so extraction of
		// one file can see writes from the others.
		registerVariableWrites(elements);

		ListMap<String, ExternalDependencyInfo> dependencyInfos = externalDependencyIndex
				.getAllDependenciesForFiles(pathList);

		for (TokenElementInfo element : elements) {
			collectDependencies(element, pathToTypeDependencies, lookupFactory, dependencyInfos);
		}

		// map each type to a list of all files it is declared in
		ListMap<String, String> typesToFiles = buildTypesToFilesMapping(pathToTypeDependencies);

		// compute the file dependencies of each element
		for (int i = 0; i < elements.size(); i++) {
			// Relies on elements and pathToTypeDependencies sharing order: collectDependencies
			// adds exactly one entry per element, including unsupported languages.
			fileDependencies.add(elements.get(i).getUniformPath(), getFileDependencies(elements.get(i),
					pathToTypeDependencies.getSecond(i), typesToFiles));
		}
	}

	/**
	 * For each of the provided elements, register all variable writes. Note that not all languages may need this, but that is handled by the strategy pattern.
	 */
	private void registerVariableWrites(List<TokenElementInfo> elements) throws StorageException {
		for (TokenElementInfo element : elements) {
			DependencyAnalysisFactory.createVariableWriteDependencyStrategy(element.getLanguage())
					.registerVariableWrite(element, variableWriteIndex, getLogger());
		}
	}
	
	/**
	 * Unregister variable writes for all files that have been modified or deleted. Note that not all languages may need this, but that is handled by the strategy pattern.
	 */
	private void unregisterVariableWrites(Collection<String> modifiedOrDeletedPaths) throws StorageException {
		ListMap<ELanguage, String> uniformPathByLanguage = new ListMap<>();
		for (String uniformPath : modifiedOrDeletedPaths) {
			// Grouping by language is required because a strategy handles only paths of one
			// language, as its contract states.
			uniformPathByLanguage.add(ELanguage.fromPath(uniformPath), uniformPath);
		}
		for (ELanguage language : uniformPathByLanguage.getKeys()) {
			List<String> uniformPaths = uniformPathByLanguage.getCollection(language);
			if (!uniformPaths.isEmpty()) {
				DependencyAnalysisFactory.createVariableWriteDependencyStrategy(language)
						.unregisterVariableWrites(uniformPaths, contentIndex, variableWriteIndex);
			}
		}
	}

	/** Collect dependencies of a single element. */
	private void collectDependencies(TokenElementInfo element,
			PairList<String, ArrayList<TypeDependencies>> pathToTypeDependencies,
			TypeLookupEnvironmentFactory lookupFactory,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) throws StorageException,
			SolmeRioException {
		String uniformPath = element.getUniformPath();
		ELanguage language = element.getLanguage();
		IDependencyExtractor extractor = DependencyAnalysisFactory.createDependencyExtractor(language);
		if (extractor == null) {
			// no extractor means language not supported
			pathToTypeDependencies.add(uniformPath, new ArrayList<>());
			return;
		}
		ITypeLookupEnvironment lookupEnvironment = lookupFactory.getLookupEnvironment(uniformPath,
				language);

		DependencyExtractionIndexes dependencyExtractionIndexes = new DependencyExtractionIndexes(
				contentIndex, binaryElementIndex, simulinkModelInfoIndex, simulinkDataDictionaryIndex, variableWriteIndex);

		// Generate dependencies
		List<TypeDependencies> dependencies = new ArrayList<>(extractor.extractDependencies(element,
				dependencyExtractionIndexes, lookupEnvironment, new DependencyExtractionSettings(
						includeThirdPartyDependencies, includeIntermediaryTypesInCallChain), getLogger()));

		// Externally uploaded dependencies are merged in so they resolve to files just like
		// extracted ones.
		collectExternallyUploadedDependencies(uniformPath, dependencies, dependencyInfos);

		pathToTypeDependencies.add(uniformPath, new ArrayList<>(dependencies));
	}

	/**
	 * Create a mapping from each type name to the list of files that contain the type. A type name may map to multiple files.
	 */
	private ListMap<String, String> buildTypesToFilesMapping(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies) throws StorageException {
		Set<String> allDependencies = new HashSet<>();
		for (int i = 0; i < typeDependencies.size(); i++) {
			for (TypeDependencies dependency : typeDependencies.getSecond(i)) {
				allDependencies.addAll(dependency.getDependencies());
			}
		}

		List<String> allDependenciesToLoad = new ArrayList<>(allDependencies);
		ListMap<String, String> typesToFiles = new ListMap<>();
		// The returned lists line up with the requested type names by position, hence the shared
		// index below.
		List<List<String>> allFilesLists = typeIndex.getFilesForTypes(allDependenciesToLoad);

		for (int i = 0; i < allDependenciesToLoad.size(); i++) {
			// A type declared in several files maps to all of them; the filtering strategy later
			// chooses among them.
			typesToFiles.addAll(allDependenciesToLoad.get(i), allFilesLists.get(i));
		}

		return typesToFiles;
	}

	/**
	 * Collect all dependencies that have been explicitly uploaded for the given file.
	 * 
	 * @param path
	 *            The uniform path of the file for which dependencies have been uploaded.
	 * @param dependencies
	 *            Supplied list of dependencies. The uploaded dependencies will be added here.
	 * @param dependencyInfos
	 *            The already uploaded dependencies are accessed through this map.
	 */
	private static void collectExternallyUploadedDependencies(String path,
			List<TypeDependencies> dependencies,
			ListMap<String, ExternalDependencyInfo> dependencyInfos) {
		List<ExternalDependencyInfo> externalDependencyInfos = dependencyInfos.getCollection(path);

		// A ListMap yields null for an absent key, so both null and empty mean nothing was
		// uploaded.
		if (externalDependencyInfos == null || externalDependencyInfos.isEmpty()) {
			return;
		}

		// Merge the locations of all uploaded dependencies per target.
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();

		for (ExternalDependencyInfo externalDependencyInfo : externalDependencyInfos) {
			for (ExternalDependencyInfo.Dependency externalDependency : externalDependencyInfo.getDependencies()) {
				dependencyLocations.addAll(externalDependency.getTarget(),
						externalDependency.getLocations());
			}
		}

		// Locations from all uploads for this file are merged per target into one TypeDependencies
		// entry.
		dependencies.add(new TypeDependencies(path, dependencyLocations));
	}

	/**
	 * Get all files this file depends on with the given dependencies.
	 */
	private ArrayList<String> getFileDependencies(TokenElementInfo tokenElementInfo,
			List<TypeDependencies> dependencies, ListMap<String, String> typesToFiles) {

		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(tokenElementInfo.getLanguage());
		Set<String> result = new HashSet<>();
		List<String> dependencyList = new ArrayList<>();

		// Dependencies are collected in a TypeDependencies object in order to store information
		// about a dependency such as the location if further information needs to be stored. We
		// only care for the types here, so the first step is to collect all dependencies.
		for (TypeDependencies dependency : dependencies) {
			dependencyList.addAll(dependency.getDependencies());
		}

		for (int i = 0; i < dependencyList.size(); i++) {
			List<String> uniformPaths = typesToFiles.getCollection(dependencyList.get(i));
			if (uniformPaths != null && !uniformPaths.isEmpty()) {
				Set<String> paths = new HashSet<>(uniformPaths);
				// A file never depends on itself, even when it declares the type it references.
				paths.remove(tokenElementInfo.getUniformPath());

				result.addAll(typeDependencyMappingStrategy.filterDependencies(
						tokenElementInfo.getUniformPath(), paths));
			} else if (includeThirdPartyDependencies) {
				// keep the unresolved (third-party) dependency itself
				result.add(dependencyList.get(i));
			}
		}

		// Sorted so the stored list is stable regardless of hash set order.
		return new ArrayList<>(CollectionUtils.sort(result));
	}

	/**
	 * Get inverse dependencies for a list of files.
	 */
	private List<String> getInverseDependencies(List<String> uniformPaths) throws StorageException {
		ArrayList<String> result = new ArrayList<>();
		for (ArrayList<String> value : inverseDependencyIndex.getValues(uniformPaths)) {
			// The index yields null for paths without entries; those are skipped.
			if (value != null) {
				result.addAll(value);
			}

		}
		return result;
	}
}
