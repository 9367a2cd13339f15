package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor is used to create a mapping from metric paths to components of
 * architectures based on the metric path and the associated architecture.
 */
@ASolmeRioProcessor(description = "Synchronizes architecture metrics mappings into the metrics to architecture metrics index.")
public class ArchitectureMetricsMappingIndexSynchronizer extends SolmeRioProcessorBase {

	/**
	 * These two are set together through setAssessmentIndex, which is required exactly once, so
	 * both are non-null when process runs.
	 */
	private ArchitectureAssessmentIndex architectureAssessmentIndex;
	private KeyDelta architectureAssessmentDelta;

	/** Index containing the mapping paths to calculate. */
	@ASolmeRioFieldParameter(parameter = "metric-to-arch-mapping", attribute = "rw-index", description = "The index that stores a mapping from metric paths to where they are used in architectures.")
	public MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

	/** Index to access types. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The Type index used to lookup files from types.")
	public TypeIndex typeIndex;

	/**
	 * Sets the architecture assessment index and its delta.
	 */
	@ASolmeRioParameter(name = "architecture-assessment", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the asessement index.")
	public void setAssessmentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the architecture assessments.")ArchitectureAssessmentIndex assessmentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the assessment index.")KeyDelta assessmentDelta) {
		architectureAssessmentIndex = assessmentIndex;
		architectureAssessmentDelta = assessmentDelta;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws StorageException
	 */
	@Override
	public Void process() throws StorageException {

		try {
			// Mappings of deleted assessments are removed before changed ones are recalculated.
			// SolmeRioException is wrapped so the method only declares StorageException.
			metricsToArchitectureMetricsIndex.removeArchitectureMetricData(
					architectureAssessmentDelta.getDeletedKeysAsStrings());

			recalculateArchitectureMappings(architectureAssessmentDelta.getAddedOrChangedKeysAsStrings());
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}

		return null;
	}

	/**
	 * Recalculates all changed architecture assessments.
	 */
	private void recalculateArchitectureMappings(List<String> addedOrChangedAssessments) throws SolmeRioException {
		for (String changedPath : addedOrChangedAssessments) {
			// The old mappings are read before anything is written, so the two difference sets can
			// be computed. Only mappings that changed are removed or added; ones present in both
			// lists are left alone.
			List<String> oldMappings = metricsToArchitectureMetricsIndex.getAllMappingsForArchitecture(changedPath);

			ArchitectureAssessmentInfo assessment = architectureAssessmentIndex.getValue(changedPath);
			// Paths are built under the root segment "-architectures-" followed by the architecture
			// path. Assessments that are not file based match types, which are resolved to files below.
			List<String> newMappings = calculateMappedPaths(assessment.getRoot(), "-architectures-/" + changedPath,
					assessment.isFileBased() == false);
			Set<String> mappingToUpdate = CollectionUtils.differenceSet(newMappings, oldMappings);
			Set<String> mappingsToRemove = CollectionUtils.differenceSet(oldMappings, newMappings);
			metricsToArchitectureMetricsIndex.removeMappings(new ArrayList<>(mappingsToRemove));
			metricsToArchitectureMetricsIndex.setMappedPaths(new ArrayList<>(mappingToUpdate));
		}
	}

	/**
	 * Calculates all mapped paths for an architecture under the parentPath.
	 * 
	 * @throws StorageException
	 */
	private List<String> calculateMappedPaths(ArchitectureComponentInfo architectureComponent, String currentPath,
			boolean isTypeBased) throws StorageException {
		// Only the last '/'-separated part of the component name is appended. For example,
		// "-architectures-/x.architecture" plus the name "a/b/Core" gives
		// "-architectures-/x.architecture/Core".
		currentPath += "/" + StringUtils.getLastPart(architectureComponent.getName(), '/');

		List<String> matchedFiles = new ArrayList<>(architectureComponent.getMatchedTypes().keySet());
		if (isTypeBased) {
			matchedFiles = lookupFilesForTypes(matchedFiles);
		}

		List<String> mappedPaths = new ArrayList<>();
		mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings(currentPath, matchedFiles));

		for (ArchitectureComponentInfo subComponent : architectureComponent.getSubComponents()) {
			mappedPaths.addAll(calculateMappedPaths(subComponent, currentPath, isTypeBased));
		}

		// A component with no mapped files, directly or in any subcomponent, still gets one
		// placeholder mapping. This keeps the component path present in the index.
		if (mappedPaths.isEmpty()) {
			mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings(currentPath, Arrays.asList("--NO_MAPPING--")));
		}

		return mappedPaths;
	}

	/** Returns the files for the given types. */
	private List<String> lookupFilesForTypes(List<String> matchedTypes) throws StorageException {
		// An empty type list returns early, so the type index is never queried with nothing.
		if (matchedTypes.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// A set is used because several types can live in one file, and each file should appear
		// only once.
		HashSet<String> files = new HashSet<>();
		List<List<String>> filesForTypes = typeIndex.getFilesForTypes(matchedTypes);
		for (List<String> fileList : filesForTypes) {
			files.addAll(fileList);
		}
		// If none of the types resolve to a file, a warning is logged and an empty list is
		// returned. The caller then treats the component as unmapped.
		if (files.isEmpty()) {
			getLogger().warn("Could not find any files for the given types: " + matchedTypes);
			return CollectionUtils.emptyList();
		}
		return new ArrayList<>(files);
	}
}
