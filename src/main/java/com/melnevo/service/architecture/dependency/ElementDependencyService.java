package com.melnevo.service.architecture.dependency;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that returns outgoing file-level dependencies from a uniform path that can be either a file or a folder. If
 * the option "types" is set, it returns type level dependencies. If the option "inverse" is set
 * then the files dependent on this uniform path are returned.
 */
@ASolmeRioService(id = "dependencies", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the list of dependencies for an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> or List<TypeDependencies>", description = "Returns the list of dependencies. Returns null if no "
		+ "dependency information is available.")
@ASolmeRioServiceParameterDoc(name = ElementDependencyService.INVERSE_PARAMETER_NAME, description = "If this is set to "
		+ "true, the inverse dependencies onto this file identified by the uniform path are returned. This does not work "
		+ "in combination with the types option and will result in an Exception.")
public class ElementDependencyService extends DependencyServiceBase {

	/** Name of parameter for returning inverse dependencies */
	public static final String INVERSE_PARAMETER_NAME = "inverse";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery httpQuery,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean useTypes)
			throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		boolean inverseParameterValue = httpQuery
				.getBooleanParameter(INVERSE_PARAMETER_NAME);

		// A trailing slash is stripped so that a folder target matches the index key written
		// without one.
		String uniformPath = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(httpQuery.getTarget()), "/");

		// Architecture artifact paths carry a prefix that the dependency indexes do not use, so it
		// is removed before any lookup.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		// Inverse lookups go through path-level indexes only, so asking for both options is
		// rejected before any index is opened.
		if (inverseParameterValue && useTypes) {
			throw new InternalServiceException("The " + INVERSE_PARAMETER_NAME + " option is not supported when the "
					+ TYPES_PARAMETER_NAME + " option is enabled.");
		}
		// A missing type index yields a serialized null, the same answer the base class gives when
		// the dependency indexes are missing.
		if (projectIndexExists("types")) {
			return determineQueryResult(httpQuery, pathDependencyIndex, typeDependencyIndex, historyAccessOption,
					useTypes, inverseParameterValue, uniformPath);
		}
		return serializeObjectToHttp(null, httpQuery);
	}

	/** Determines the result of the query based on the set parameters */
	private HttpResult determineQueryResult(HttpQuery httpQuery,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean useTypes,
			boolean inverseParameterValue, String uniformPath)
			throws StorageException {
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class,
				historyAccessOption);
		if (inverseParameterValue) {
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo = calculateIncomingDependenciesWithOccurrenceInfo(
					pathDependencyIndex, typeDependencyIndex,
					historyAccessOption, uniformPath, typeIndex);
			return serializeObjectToHttp(
					createConciseLocations(dependenciesWithOccurrenceInfo),
					httpQuery);
		}

		// Inverse requests return before this point, so this lookup by the target path only serves
		// the outgoing and types cases.
		List<TypeDependencies> typeDependencies = (List<TypeDependencies>) typeDependencyIndex
				.getValue(uniformPath);
		// With types set, the raw type dependencies are returned unchanged and no line grouping is
		// done.
		if (useTypes) {
			return serializeObjectToHttp(typeDependencies, httpQuery);
		}

		List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo = calculateOutgoingDependenciesWithOccurrenceInfo(
				pathDependencyIndex, uniformPath, typeIndex, CollectionUtils.emptyIfNull(typeDependencies));
		return serializeObjectToHttp(
				createConciseLocations(dependenciesWithOccurrenceInfo),
				httpQuery);
	}

	/** Calculates the incoming dependencies with occurrence info */
	private List<DependencyWithOccurrenceLocation> calculateIncomingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, String uniformPath,
			TypeIndex typeIndex) throws StorageException {
		DependencyListIndex incomingDependencyIndex = openProjectIndex(
				DependencyListIndex.class, "inverse-dependencies",
				historyAccessOption);

		// A path without inverse dependencies yields an empty list, and the response is then an
		// empty array rather than null.
		List<String> inversePathDependencies = CollectionUtils.emptyIfNull(
				incomingDependencyIndex.getValue(uniformPath));
		List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = new ArrayList<>();

		for (String inversePathDependency : inversePathDependencies) {
			List<String> outgoingDependency = CollectionUtils.emptyIfNull(
					pathDependencyIndex.getValue(inversePathDependency));
			// This depends only on the target path, so every loop pass gets the same result;
			// element 0 is the only entry because exactly one path is passed.
			List<List<String>> typesForFiles = typeIndex.getTypeNamesForFiles(
					Arrays.asList(uniformPath));
			// Only files whose outgoing dependencies still list the target are kept, so a stale
			// entry in the inverse index adds nothing.
			if (!outgoingDependency.contains(uniformPath)) {
				continue;
			}

			List<TypeDependencies> typeDependency = CollectionUtils.emptyIfNull(
					(List<TypeDependencies>) typeDependencyIndex.getValue(inversePathDependency));

			// Occurrences are collected for every type declared in the target file, looked up in
			// the type dependencies of the depending file.
			for (String typeForFile : typesForFiles.get(0)) {
				incomingDependenciesWithOccurrenceInfo
						.addAll(generateDependenciesWithOccurrenceInfo(
								typeDependency, inversePathDependency,
								typeForFile));
			}
		}

		return incomingDependenciesWithOccurrenceInfo;
	}

	/** Calculates the outgoing dependencies for the given uniform Path */
	private static List<DependencyWithOccurrenceLocation> calculateOutgoingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, String uniformPath,
			TypeIndex typeIndex,
			List<TypeDependencies> typeDependenciesInUniformPath)
			throws StorageException {
		// Here we add outgoing dependencies
		List<String> outgoingDependencyUniformPaths = CollectionUtils.emptyIfNull(
				pathDependencyIndex.getValue(uniformPath));
		// The returned list lines up with the input by index, so entry i holds the types of
		// outgoing path i.
		List<List<String>> typesForDependencyFiles = typeIndex
				.getTypeNamesForFiles(outgoingDependencyUniformPaths);
		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = new ArrayList<>();
		for (int i = 0; i < outgoingDependencyUniformPaths.size(); i++) {
			String dependencyUniformPath = outgoingDependencyUniformPaths.get(i);
			List<String> typesForDependencyFile = typesForDependencyFiles.get(i);
			// A target file that declares no types is handled as third-party code, and its
			// occurrences are matched by path instead of by type name.
			if (typesForDependencyFile == null || typesForDependencyFile.isEmpty()) {
				outgoingDependenciesWithOccurrenceInfo
						.addAll(generateDependencyObjectsForThirdParty(
								typeDependenciesInUniformPath,
								dependencyUniformPath));
			} else {
				for (String typeForDependencyFile : typesForDependencyFile) {
					outgoingDependenciesWithOccurrenceInfo
							.addAll(generateDependenciesWithOccurrenceInfo(
									typeDependenciesInUniformPath,
									dependencyUniformPath,
									typeForDependencyFile));
				}

			}
		}

		return outgoingDependenciesWithOccurrenceInfo;
	}

	/**
	 * Generate the dependencyTransportObjects which represent dependencies to
	 * third-party libraries.
	 *
	 * @param typeDependenciesInUniformPath
	 *            The {@link TypeDependencies} which contain the dependencies to
	 *            third party libraries
	 * @param dependencyUniformPath
	 *            The uniform path of the third party library we want to
	 *            generate {@link DependencyWithOccurrenceLocation}s for
	 */
	private static List<DependencyWithOccurrenceLocation> generateDependencyObjectsForThirdParty(
			List<TypeDependencies> typeDependenciesInUniformPath,
			String dependencyUniformPath) {
		List<DependencyWithOccurrenceLocation> dependencyTransportObjects = new ArrayList<>();

		// Each type's locations for this path are gathered into one set, so a location reported by
		// several types is counted once.
		Set<ElementLocation> locations = CollectionUtils
				.unionSetAll(CollectionUtils.filterNullEntries(
						CollectionUtils.map(typeDependenciesInUniformPath, dep -> dep.getDependencyLocations()
								.get(dependencyUniformPath))));

		// Only text-region locations have a line number; any other kind of location is dropped.
		dependencyTransportObjects.addAll(CollectionUtils.filterAndMap(locations,
				location -> location instanceof TextRegionLocation,
				location -> new DependencyWithOccurrenceLocation(
						dependencyUniformPath, location.getUniformPath(),
						((TextRegionLocation) location).getRawStartLine())));
		// Add a dependency not pointing to any specific line.
		if (locations.isEmpty()) {
			dependencyTransportObjects.add(new DependencyWithOccurrenceLocation(
					dependencyUniformPath, "", -1));
		}
		return dependencyTransportObjects;
	}

	/**
	 * Generate the dependencyTransportObjects which represent dependencies
	 *
	 * @param typeDependenciesInUniformPath
	 *            The {@link TypeDependencies} which contain the dependencies
	 * @param dependencyUniformPath
	 *            The uniform path of the dependency we want to generate
	 *            {@link DependencyWithOccurrenceLocation}s for
	 * @param typeForDependencyFile
	 *            The type whose dependency locations are collected
	 */
	private static List<DependencyWithOccurrenceLocation> generateDependenciesWithOccurrenceInfo(
			List<TypeDependencies> typeDependenciesInUniformPath,
			String dependencyUniformPath, String typeForDependencyFile) {
		List<DependencyWithOccurrenceLocation> dependencyTransportObjects = new ArrayList<>();
		for (TypeDependencies dependencies : typeDependenciesInUniformPath) {
			List<ElementLocation> textRegionLocations = dependencies
					.getDependencyLocations()
					.getOrDefault(typeForDependencyFile,
							Collections.emptyList());
			// Locations that are not text regions are skipped because they have no line to report.
			for (ElementLocation elementLocation : textRegionLocations) {
				if (elementLocation instanceof TextRegionLocation) {
					dependencyTransportObjects.add(
							new DependencyWithOccurrenceLocation(
									dependencyUniformPath,
									elementLocation.getUniformPath(),
									((TextRegionLocation) elementLocation)
											.getRawStartLine()));
				}
			}
		}
		return dependencyTransportObjects;
	}

	/**
	 * Finds all the dependency locations for each dependency location uniform
	 * path and puts them in a list of DependencyWithOccurrenceLocations which
	 * will hold the line numbers as a List instead of multiple objects for
	 * multiple location inside the same file
	 */
	private static List<DependencyWithOccurrenceLocation> createConciseLocations(
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo) {
		// Entries are grouped by target and source file; because the map holds sets, the same line
		// seen twice is kept once.
		SetMap<DependencyLocationKey, Integer> dependencyLocationMap = new SetMap<>();
		for (DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependenciesWithOccurrenceInfo) {
			DependencyLocationKey locationKey = new DependencyLocationKey(
					dependencyWithOccurrenceLocation.dependencyUniformPath,
					dependencyWithOccurrenceLocation.dependencyLocationUniformPath);
			dependencyLocationMap.add(locationKey,
					dependencyWithOccurrenceLocation.dependencyLocation);
		}
		List<DependencyWithOccurrenceLocation> finalDependencyWithOccurrenceLocation = new ArrayList<>();
		for (DependencyLocationKey key : dependencyLocationMap.getKeys()) {
			List<Integer> values = new ArrayList<>(
					dependencyLocationMap.getCollection(key));
			// Line numbers are sorted so each group lists them in ascending order, for example
			// lines 40, 12, 40 become 12, 40.
			Collections.sort(values);
			// Grouped entries always use the list constructor, so their single-line field is -1.
			finalDependencyWithOccurrenceLocation
					.add(new DependencyWithOccurrenceLocation(
							key.dependencyUniformPath,
							key.dependencyLocationUniformPath, values));
		}

		return finalDependencyWithOccurrenceLocation;
	}

	/**
	 * Key made of the dependency target uniform path and the uniform path of
	 * the file in which the dependency occurs.
	 */
	private static class DependencyLocationKey {

		public DependencyLocationKey(String dependencyUniformPath,
				String dependencyLocationUniformPath) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
		}

		private final String dependencyUniformPath;

		private final String dependencyLocationUniformPath;

		@Override
		public int hashCode() {
			// The hash and equality use both paths, which keeps the grouping key consistent.
			return Objects.hash(dependencyUniformPath,
					dependencyLocationUniformPath);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DependencyLocationKey)) {
				return false;
			}
			DependencyLocationKey data = (DependencyLocationKey) obj;
			return Objects.equals(dependencyLocationUniformPath,
					data.dependencyLocationUniformPath) && Objects
					.equals(dependencyUniformPath, data.dependencyUniformPath);
		}

	}

	/**
	 * Object transport for dependencies where the one which starts the
	 * dependency and the target are supplied and also the line the dependency
	 * is supplied
	 */
	public static class DependencyWithOccurrenceLocation {

		private static final String DEPENDENCY_UNIFORM_PATH_PROPERTY = "dependencyUniformPath";

		private static final String DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY = "dependencyLocationUniformPath";

		private static final String DEPENDENCY_LOCATION_PROPERTY = "dependencyLocation";

		private static final String DEPENDENCY_LOCATIONS_PROPERTY = "dependencyLocations";

		@JsonProperty(value = DEPENDENCY_UNIFORM_PATH_PROPERTY)
		private final String dependencyUniformPath;

		@JsonProperty(value = DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY)
		private final String dependencyLocationUniformPath;

		/**
		 * This holds -1 when the object carries a list of lines, for example a grouped entry.
		 */
		@JsonProperty(value = DEPENDENCY_LOCATION_PROPERTY)
		private final int dependencyLocation;

		@JsonProperty(value = DEPENDENCY_LOCATIONS_PROPERTY)
		private final List<Integer> dependencyLocations;

		/**
		 * Constructor
		 *
		 * @param dependencyUniformPath
		 *            The target path
		 * @param dependencyLocationUniformPath
		 *            The path of the file responsible for the dependency
		 * @param dependencyLocation
		 *            The line in the file where the dependency is coming from
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath,
				String dependencyLocationUniformPath, int dependencyLocation) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			// The single-line constructor starts with an empty, never null, list of lines, so only
			// the single value is set.
			this.dependencyLocations = new ArrayList<>();
		}

		/**
		 * Constructor
		 *
		 * @param dependencyUniformPath
		 *            The target path
		 * @param dependencyLocationUniformPath
		 *            The path of the file responsible for the dependency
		 * @param dependencyLocations
		 *            List of locations which represent a dependency of a target
		 *            file.
		 */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath,
				String dependencyLocationUniformPath,
				List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = -1;
			this.dependencyLocations = dependencyLocations;
		}

		/** Constructor */
		@JsonCreator
		private DependencyWithOccurrenceLocation(
				@JsonProperty(value = DEPENDENCY_UNIFORM_PATH_PROPERTY) String dependencyUniformPath,
				@JsonProperty(value = DEPENDENCY_LOCATION_UNIFORM_PATH_PROPERTY) String dependencyLocationUniformPath,
				@JsonProperty(value = DEPENDENCY_LOCATION_PROPERTY) int dependencyLocation,
				@JsonProperty(value = DEPENDENCY_LOCATIONS_PROPERTY) List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			this.dependencyLocations = dependencyLocations;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return this.dependencyUniformPath + ", "
					+ this.dependencyLocationUniformPath + ", "
					+ dependencyLocations;
		}

		/** Gets the dependency Uniform Path */
		public String getDependencyUniformPath() {
			return dependencyUniformPath;
		}

		/** Gets the dependency locations */
		public List<Integer> getDependencyLocations() {
			return dependencyLocations;
		}

	}
}
