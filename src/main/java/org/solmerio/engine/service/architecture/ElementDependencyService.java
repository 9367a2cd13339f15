/*
 * Answers dependency queries for the target uniform path, either as raw type dependencies or as
 * dependency entries listing the lines where each dependency occurs. processQuery checks read
 * access and the parameters. determineQueryResult then opens the type index and picks the
 * incoming, raw-type or outgoing branch. The incoming and outgoing calculations add one entry per
 * referencing text region, or a placeholder with an empty location path and line -1 when a file
 * has no type information. createConciseLocations merges the entries that share a dependency path
 * and a location path into one entry with a sorted line list.
 */
package org.solmerio.engine.service.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Dependency list service. Returns a list of files to which the given element
 * depends on. If there are no dependencies, an empty list is returned. If no
 * dependency information is available either a null is returned (with the
 * 'types' option as well as using the 'inverse' option).
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT, id = "dependencies")
@ASolmeRioServiceDoc(description = "Returns the list of dependencies for an element.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> or List<TypeDependencies>", description = "Returns the list of dependencies. "
		+ "Returns null if no dependency information is available.")
@ASolmeRioServiceParameterDoc(name = ElementDependencyService.INVERSE_PARAMETER_NAME, description = "If this is set to true, the inverse dependencies onto this file identified by the uniform path are returned. "
		+ "This does not work in combination with the types option and will result in an Exception.")
public class ElementDependencyService extends DependencyServiceBase {

	/** Name of the inverse parameter */
	public static final String INVERSE_PARAMETER_NAME = "inverse";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean types)
			throws ServiceException, StorageException {

		// Read access is checked before any parameter or index is consulted.
		getPermissions().checkRead();

		boolean inverse = query.getBooleanParameter(INVERSE_PARAMETER_NAME);
		// The target is cleaned and a trailing "/" is removed, so "src/Foo.java/" is looked up as
		// "src/Foo.java".
		String uniformPath = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");

		// The inverse branch only works on path dependencies, so this combination is rejected
		// before any index is opened.
		if (inverse && types) {
			throw new InternalServiceException(
					"The inverse option is not supported when the types option is enabled.");
		}

		// Without the "types" index no occurrence lines can be resolved, and the response is a
		// serialized null, as in the base class when the dependency indices are missing.
		if (projectIndexExists("types")) {
			return determineQueryResult(query, pathDependencyIndex,
					typeDependencyIndex, historyAccessOption, types, inverse,
					uniformPath);
		}
		return serializeObjectToHttp(null, query);
	}

	/** Calculates the query result from the indices */
	private HttpResult determineQueryResult(HttpQuery query,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean types,
			boolean inverse, String uniformPath) throws StorageException {
		// The type index uses the same history option as the dependency indices, so all lookups
		// refer to the same point in time.
		TypeIndex typeIndex = openIndexInProject("types",
				TypeIndex.class, historyAccessOption);

		// The check above guarantees that types is false whenever this branch runs.
		if (inverse) {
			List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = calculateIncomingDependenciesWithOccurrenceInfo(
					pathDependencyIndex, typeDependencyIndex,
					historyAccessOption, uniformPath, typeIndex);

			return serializeObjectToHttp(
					createConciseLocations(incomingDependenciesWithOccurrenceInfo),
					query);
		}

		// The target's type dependencies are fetched once. They serve either as the raw answer or
		// as the source of occurrence lines for outgoing dependencies.
		List<TypeDependencies> typeDependency = typeDependencyIndex
				.getValue(uniformPath);

		// Raw TypeDependencies are returned unmerged, without path-to-type resolution.
		if (types) {
			return serializeObjectToHttp(typeDependency, query);
		}

		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = calculateOutgoingDependenciesWithOccurrenceInfo(
				pathDependencyIndex, uniformPath, typeIndex, typeDependency);

		return serializeObjectToHttp(
				createConciseLocations(outgoingDependenciesWithOccurrenceInfo),
				query);
	}

	/** Calculates all incoming dependencies with additional occurrence info */
	private List<DependencyWithOccurrenceLocation> calculateIncomingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, String uniformPath,
			TypeIndex typeIndex) throws StorageException {
		DependencyListIndex incomingDependencyIndex = openIndexInProject(
				"inverse-dependencies",
				DependencyListIndex.class, historyAccessOption);
		// Every path listed here is a candidate file that depends on the target.
		List<String> inversePathDependencies = incomingDependencyIndex
				.getValue(uniformPath);

		List<DependencyWithOccurrenceLocation> incomingDependenciesWithOccurrenceInfo = new ArrayList<DependencyWithOccurrenceLocation>();

		// For each candidate, the forward index and the candidate's type dependencies are read, so
		// one lookup of each kind is made per candidate.
		for (String inversePathDependency : inversePathDependencies) {
			// get all dependencies of inversePathDependency
			List<String> outgoingDependency = pathDependencyIndex
					.getValue(inversePathDependency);

			// This looks up the types of the target itself, and the result is the same on every
			// iteration. Index 0 holds the types for the single path passed in.
			List<List<String>> typesForFiles = typeIndex
					.getTypesForFiles(Arrays.asList(uniformPath));

			// Candidates from the inverse index are kept only if the forward index still lists the
			// target. This drops stale inverse entries.
			if (!outgoingDependency.contains(uniformPath)) {
				// if they do not (any more) contain the identifiedPath they
				// cannot be an inverse dependency
				continue;
			}
			// These are the candidate's type dependencies, which hold the regions in the candidate
			// that refer to the target's types.
			List<TypeDependencies> typeDependency = typeDependencyIndex
					.getValue(inversePathDependency);

			// The placeholder keeps the candidate in the result even without type information.
			// After merging it becomes (candidate, "", [-1]).
			if (typesForFiles.get(0) == null) {
				// create a dummy if there are no type information
				incomingDependenciesWithOccurrenceInfo
						.add(new DependencyWithOccurrenceLocation(
								inversePathDependency, "", -1));
				continue;
			}

			// Each type declared in the target adds the regions in the candidate that reference
			// it.
			for (String typeForFile : typesForFiles.get(0)) {
				populateDependenciesWithOccurrenceInfo(typeDependency,
						incomingDependenciesWithOccurrenceInfo,
						inversePathDependency, typeForFile);
			}
		}
		return incomingDependenciesWithOccurrenceInfo;
	}

	/** Calculates all out-going dependencies with additional occurrence info */
	private static List<DependencyWithOccurrenceLocation> calculateOutgoingDependenciesWithOccurrenceInfo(
			DependencyListIndex pathDependencyIndex, String uniformPath,
			TypeIndex typeIndex, List<TypeDependencies> typeDependency)
			throws StorageException {

		List<String> outgoingDependency = pathDependencyIndex
				.getValue(uniformPath);

		// The returned list is aligned by position with outgoingDependency, so element i holds the
		// types of dependency i, or null if none are known.
		List<List<String>> typesForFiles = typeIndex
				.getTypesForFiles(outgoingDependency);

		List<DependencyWithOccurrenceLocation> outgoingDependenciesWithOccurrenceInfo = new ArrayList<DependencyWithOccurrenceLocation>();
		// For example, dependencies [A, B] where only B has types: A gives (A, "", -1), and B
		// gives one entry per region in the target that references one of B's types.
		for (int i = 0; i < outgoingDependency.size(); i++) {

			String dependency = outgoingDependency.get(i);
			List<String> typesForFile = typesForFiles.get(i);

			if (typesForFile == null) {
				// create a dummy if there are no type information
				outgoingDependenciesWithOccurrenceInfo
						.add(new DependencyWithOccurrenceLocation(dependency,
								"", -1));
			} else {
				for (String typeForFile : typesForFile) {
					populateDependenciesWithOccurrenceInfo(typeDependency,
							outgoingDependenciesWithOccurrenceInfo, dependency,
							typeForFile);
				}
			}
		}
		return outgoingDependenciesWithOccurrenceInfo;

	}

	/**
	 * Populates a list of DependencyWithOccurrenceLocation with richer data
	 * from a list of TypeDependencies
	 */
	private static void populateDependenciesWithOccurrenceInfo(
			List<TypeDependencies> typeDependency,
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo,
			String dependency, String typeForFile) {
		// Each TypeDependencies entry maps referenced type names to the regions that reference
		// them. A type with no recorded regions adds nothing, so a dependency whose types are
		// never referenced produces no entry here, unlike the null-type placeholder.
		for (TypeDependencies dependencies : typeDependency) {
			Map<String, List<TextRegionLocation>> dependencyLocations = dependencies
					.getDependencyLocations();
			List<TextRegionLocation> textRegionLocations = dependencyLocations
					.get(typeForFile);
			if (textRegionLocations != null) {
				for (TextRegionLocation textRegionLocation : textRegionLocations) {
					// Each region becomes one entry, made of the dependency path, the path of the
					// file containing the region, and the region's raw start line.
					dependenciesWithOccurrenceInfo
							.add(new DependencyWithOccurrenceLocation(
									dependency, textRegionLocation
											.getUniformPath(),
									textRegionLocation.getRawStartLine()));
				}
			}
		}
	}

	/** Creates a concise location for each unique dependency */
	private static List<DependencyWithOccurrenceLocation> createConciseLocations(
			List<DependencyWithOccurrenceLocation> dependenciesWithOccurrenceInfo) {
		// Groups line numbers by the pair of dependency path and location path, relying on the
		// equals and hashCode of DependencyLocationKey.
		SetMap<DependencyLocationKey, Integer> dependencyLocationMap = new SetMap<DependencyLocationKey, Integer>();
		for (DependencyWithOccurrenceLocation dependencyWithOccurrenceLocation : dependenciesWithOccurrenceInfo) {
			DependencyLocationKey locationKey = new DependencyLocationKey(
					dependencyWithOccurrenceLocation.dependencyUniformPath,
					dependencyWithOccurrenceLocation.dependencyLocationUniformPath);

			// For example, (A, X, 12), (A, X, 5) and (A, Y, 3) give the keys (A, X) with {12, 5}
			// and (A, Y) with {3}.
			dependencyLocationMap.add(locationKey,
					dependencyWithOccurrenceLocation.dependencyLocation);
		}

		List<DependencyWithOccurrenceLocation> finalDependencyWithOccurrenceLocation = new ArrayList<DependencyWithOccurrenceLocation>();
		UnmodifiableSet<DependencyLocationKey> keys = dependencyLocationMap
				.getKeys();
		for (DependencyLocationKey key : keys) {
			// The collection is copied into a new list so it can be sorted.
			List<Integer> values = new ArrayList<Integer>(dependencyLocationMap
					.getCollection(key));
			// Lines are sorted ascending, so (A, X) becomes [5, 12] in the merged entry.
			Collections.sort(values);
			finalDependencyWithOccurrenceLocation
					.add(new DependencyWithOccurrenceLocation(
							key.dependencyUniformPath,
							key.dependencyLocationUniformPath, values));
		}

		return finalDependencyWithOccurrenceLocation;
	}

	/** Location of a dependency */
	private static class DependencyLocationKey {

		/** Uniform path */
		private final String dependencyUniformPath;

		/** Uniform path to the dependency location */
		private final String dependencyLocationUniformPath;

		public DependencyLocationKey(String dependencyUniformPath,
				String dependencyLocationUniformPath) {
			super();
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Hashes both paths through Objects.hash, which accepts null, consistent with equals.
			return Objects.hash(dependencyUniformPath,
					dependencyLocationUniformPath);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			// This also returns false for null, since instanceof is false for null.
			if (!(obj instanceof DependencyLocationKey)) {
				return false;
			}

			DependencyLocationKey data = (DependencyLocationKey) obj;
			// Two keys are equal only when both the location path and the dependency path match,
			// and null matches null.
			return (Objects.equals(dependencyLocationUniformPath,
					data.dependencyLocationUniformPath) && (Objects.equals(
					dependencyUniformPath, data.dependencyUniformPath)));
		}

	}

	/** Dependency json like object */
	public static class DependencyWithOccurrenceLocation {

		/** Uniform path */
		private final String dependencyUniformPath;

		/** Uniform path to the dependency location */
		private final String dependencyLocationUniformPath;

		/** dependency location */
		private final int dependencyLocation;

		/** dependency locations */
		private final List<Integer> dependencyLocations;

		/** Constructor for one location */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath,
				String dependencyLocationUniformPath, int dependencyLocation) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			this.dependencyLocation = dependencyLocation;
			// Single-location entries start with an empty list, not null, so the list getter
			// always returns a list.
			this.dependencyLocations = new ArrayList<Integer>();
		}

		/** Constructor for multiple locations. */
		public DependencyWithOccurrenceLocation(String dependencyUniformPath,
				String dependencyLocationUniformPath,
				List<Integer> dependencyLocations) {
			this.dependencyUniformPath = dependencyUniformPath;
			this.dependencyLocationUniformPath = dependencyLocationUniformPath;
			// -1 marks the single-location field as unused in merged entries, which carry their
			// lines in the list instead.
			this.dependencyLocation = -1;
			// The list is stored as passed, so createConciseLocations hands over its own freshly
			// sorted list.
			this.dependencyLocations = dependencyLocations;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			// Only the list is printed, so for single-location entries the line number does not
			// appear.
			return dependencyUniformPath + ", "
					+ dependencyLocationUniformPath + ", "
					+ dependencyLocations;
		}

		/** Uniform path of the actual dependency */
		public String getDependencyUniformPath() {
			return dependencyUniformPath;
		}

		/**
		 * Uniform path to the location where the identifiedPath (for which the
		 * dependency calculation took place) depends on
		 */
		public String getDependencyLocationUniformPath() {
			return dependencyLocationUniformPath;
		}

		/** Dependency location. */
		public int getDependencyLocation() {
			return dependencyLocation;
		}

		/** Dependency locations. */
		public List<Integer> getDependencyLocations() {
			return dependencyLocations;
		}
	}
}
