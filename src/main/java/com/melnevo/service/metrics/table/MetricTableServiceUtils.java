/*
 * Static helpers for the metric table. collectAllSubPaths lists a root path and its children as
 * SinglePathDescriptors, marks the ones the extended resource type index reports as content
 * excluded, and drops architecture entries when listing from an empty root. Issue metric paths
 * take their children and types from IssueMetricIndex, and all other paths take them from the
 * ContainerIndex, where a child can be extended to a deeper path. The threshold helpers load a
 * named threshold configuration, build a placeholder assessment without thresholds, or compute an
 * assessment from the best matching threshold in an already loaded configuration.
 */
package com.melnevo.service.metrics.table;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

public class MetricTableServiceUtils {

	/** Collects all relevant sub paths for the given root path */
	public static List<SinglePathDescriptor> collectAllSubPaths(String rootUniformPath, HistoryAccessOption worker,
			SchemaAwareStorageSystem storageSystem) throws StorageException {
		List<SinglePathDescriptor> pathDescriptors = new ArrayList<>();

		// This branch keeps rootUniformPath unstripped and uses no container index, and the same
		// unstripped value reaches the architecture filter at the end.
		if (IssueMetricIndex.isIssueMetricPath(rootUniformPath)) {
			populateDescriptorsForIssueMetricPath(pathDescriptors, storageSystem, rootUniformPath);
		} else {
			// remove trailing "/"
			rootUniformPath = StringUtils.stripSuffix(rootUniformPath, UniformPathUtils.SEPARATOR);

			// After the trailing separator is stripped, a root given as "src/" is looked up and
			// used as a prefix as "src".
			ContainerIndex containerIndex = ResourceServiceBase.openContainerIndex(rootUniformPath, storageSystem,
					worker);

			// The root is added first with an empty relative path, so before filtering the root is
			// at index 0 in both branches.
			pathDescriptors.add(new SinglePathDescriptor(rootUniformPath, "",
					containerIndex.getResourceType(rootUniformPath)));

			ContainerInfo rootInfo = containerIndex.getValue(rootUniformPath);
			// A root without a container entry yields only the root descriptor.
			if (rootInfo != null) {
				collectChildPaths(rootUniformPath, pathDescriptors, containerIndex, rootInfo);
			}

		}

		// The path list and the extended info list both follow descriptor order, and the loop
		// below pairs them by index. For this to work, getExtendedResourceInfos must return at
		// least one value per path, in the same order.
		List<String> uniformPaths = CollectionUtils.map(pathDescriptors, pathDescriptor -> pathDescriptor.getUniformPath());

		List<String> additionalResourceInfos = getExtendedResourceInfos(storageSystem, uniformPaths, worker);
		// A descriptor is flagged only when its info equals "Content Excluded Resource" exactly;
		// any other value, including null, leaves the flag false.
		IntStream.range(0, uniformPaths.size())
				.forEach(i -> pathDescriptors.get(i)
						.setIsContentExcluded("Content Excluded Resource".equals(additionalResourceInfos.get(i))));

		// The filter checks the stripped root, so only a root that is empty or null at this point
		// loses its architecture entries.
		return filterArchitecturePathsIfRoot(rootUniformPath, pathDescriptors);
	}

	private static void populateDescriptorsForIssueMetricPath(List<SinglePathDescriptor> pathDescriptors,
			SchemaAwareStorageSystem storageSystem, String rootUniformPath) throws StorageException {
		// The issue metric index is opened with null rather than a history option; this method has
		// no worker parameter to pass.
		IssueMetricIndex index = storageSystem.openProjectIndex(IssueMetricIndex.class, null);
		pathDescriptors.add(new SinglePathDescriptor(rootUniformPath, "",
				index.getResourceTypeForPath(rootUniformPath)));

		// Each child becomes a descriptor relative to the unchanged root, added in the iteration
		// order of the returned map.
		index.getChildResourceTypesForPath(rootUniformPath, false).forEach((childPath, resourceType) ->
				pathDescriptors.add(new SinglePathDescriptor(rootUniformPath, childPath, resourceType)));
	}

	/** Filters out architecture paths if the given root path is empty or null */
	private static List<SinglePathDescriptor> filterArchitecturePathsIfRoot(String uniformPath,
			List<SinglePathDescriptor> pathDescriptors) {
		// Example with an empty root: a descriptor whose uniform path is "-architectures-/x" is
		// dropped, and a FILE "a.architecture" is dropped. A non-FILE "a.architecture" stays,
		// because only FILE types are checked for the suffix.
		if (org.eclipse.jgit.util.StringUtils.isEmptyOrNull(uniformPath)) {
			return CollectionUtils.filter(pathDescriptors,
					pathDescriptor -> !pathDescriptor.getUniformPath().startsWith("-architectures-")
							&& (pathDescriptor.getResourceType() != EResourceType.FILE
									|| !pathDescriptor.getUniformPath().endsWith(".architecture")));
		}
		return pathDescriptors;

	}

	/** Collects all child paths reachable from the given root path */
	private static void collectChildPaths(String rootUniformPath, List<SinglePathDescriptor> pathDescriptors,
			ContainerIndex containerIndex, ContainerInfo rootInfo) throws StorageException {
		// Child infos are fetched in one batch and matched to childPaths by index in the loop;
		// determineRelativePath also copes with a null info.
		ArrayList<String> childPaths = new ArrayList<>(rootInfo.getChildren());
		List<ContainerInfo> childInfos = containerIndex.getValues(childPaths);

		List<String> relativePaths = new ArrayList<>();
		for (int i = 0; i < childPaths.size(); i++) {
			relativePaths.add(determineRelativePath(rootUniformPath, childPaths.get(i), childInfos.get(i)));
		}

		// Resource types are fetched in one batch for the root-concatenated paths and paired with
		// relativePaths by index, so the returned PairList has to keep the request order.
		PairList<String, EResourceType> pathsAndResourceTypes = containerIndex.getResourceTypes(
				CollectionUtils.map(relativePaths, relativePath -> UniformPathUtils.concatenate(rootUniformPath, relativePath)));
		for (int i = 0; i < pathsAndResourceTypes.size(); i++) {
			pathDescriptors.add(new SinglePathDescriptor(rootUniformPath, relativePaths.get(i),
					pathsAndResourceTypes.getSecond(i)));
		}
	}

	/**
	 * Unless the child ends in ".architecture", an info with a non-empty
	 * getDeepestRelativePathWithMoreThanOneChild extends the child to that deeper path. The root
	 * prefix and then one leading separator are stripped. Example: root "src", child "src/main"
	 * with info path "src/main" and deeper part "java/app" gives "src/main/java/app", then
	 * "/main/java/app", then "main/java/app".
	 */
	private static String determineRelativePath(String pathPrefix, String uniformPath, ContainerInfo containerInfo) {
		String fullPath = uniformPath;
		if (!uniformPath.endsWith(".architecture") && containerInfo != null
				&& !StringUtils.isEmpty(containerInfo.getDeepestRelativePathWithMoreThanOneChild())) {
			fullPath = containerInfo.getUniformPath() + UniformPathUtils.SEPARATOR
					+ containerInfo.getDeepestRelativePathWithMoreThanOneChild();
		}
		return StringUtils.stripPrefix(StringUtils.stripPrefix(fullPath, pathPrefix), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Gets the extended resource type info of every path from the
	 * {@link ExtendedResourceTypeIndex}.
	 */
	public static List<String> getExtendedResourceInfos(SchemaAwareStorageSystem storageSystem,
			List<String> uniformPaths, HistoryAccessOption historyAccessOption) throws StorageException {
		// The index is opened at the caller's history option and queried for the whole path list
		// in a single call.
		ExtendedResourceTypeIndex extendedResourceIndex = storageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);

		return extendedResourceIndex.getValues(uniformPaths);
	}

	/**
	 * Loads the {@link MetricThresholdConfiguration} with the given name and checks
	 * whether it exists.
	 *
	 * @throws BadRequestException if threshold configuration with the given name
	 *         doesn't exist
	 */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String project,
			String thresholdConfigurationName, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorage, SchemaAwareStorageSystem globalStorage)
			throws StorageException, BadRequestException {
		// The configuration is resolved as of the timestamp in historyAccessOption, or as of the
		// current time when it carries none.
		Date date = new Date(historyAccessOption.getTimestampOrNow());
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true, project, projectStorage, globalStorage,
						date, true);
		// A null result becomes a BadRequestException that carries the name, so this method never
		// returns null.
		if (thresholdConfiguration == null) {
			throw new BadRequestException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
		}

		return thresholdConfiguration;
	}

	/** Returns a default metric assessment without threshold evaluation. */
	public static MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			String metricName, MetricDirectoryIndex metricDirectoryIndex, Date evaluationDate)
			throws StorageException, BadRequestException {
		// A position of -1 means the schema has no such metric; it is rejected before any index
		// access.
		int position = schema.getValuePosition(metricName);
		if (position == -1) {
			throw new BadRequestException("Metric \"" + metricName + "\" not known or configured for project.");
		}

		MetricDirectoryEntry metricEntry = metricDirectoryIndex.getValue(uniformPath);

		MetricDirectorySchemaEntry entry = schema.getEntry(position);

		// The type's default is used when the path has no entry and is otherwise passed to
		// getValueOrDefault as the fallback; only the first case leaves metricEntryAvailable
		// false.
		Object value = entry.getValueType().getDefaultValue();
		boolean metricEntryAvailable = false;
		if (metricEntry != null) {
			value = metricEntry.getValueOrDefault(position, value);
			metricEntryAvailable = true;
		}

		// The placeholder has UNKNOWN colour, trend NA and "-", plus a threshold for just the
		// metric name with both bounds 0 at evaluationDate.
		return new MetricAssessment(entry, MetricValueBase.createWithRawValue(entry, value),
				ETrafficLightColor.UNKNOWN, ETrend.NA, "-",
				new EvaluatedMetricThreshold(new MetricThreshold(metricName), evaluationDate, 0d, 0d),
				metricEntryAvailable);
	}

	/**
	 * Obtains the Metric Assessment for a given path by searching for the most
	 * specific threshold matching the path.
	 * <p>
	 * Use this method to avoid recomputation of a given ThresholdConfiguration when
	 * querying multiple paths
	 */
	public static Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			String metricName, MetricAssessmentComputation assessmentComputation, ILogger logger)
			throws StorageException {
		try {
			// Searches the preloaded configuration for the most specific threshold for this metric
			// and path; no match gives an empty result rather than an error.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, uniformPath);

			if (!thresholdIdentifier.isPresent()) {
				return Optional.empty();
			}

			// The result of computeSingleAssessment is returned as it is, so it may be empty too.
			return assessmentComputation.computeSingleAssessment(uniformPath, thresholdIdentifier.get(), historyAccessOption);

		} catch (MetricThresholdConfigurationException e) {
			// Both configuration and evaluation errors are logged and end in an empty result; of
			// the checked exceptions only StorageException reaches the caller.
			logger.error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			logger.error("Evaluation of threshold failed: " + e.getMessage(), e);
		}

		return Optional.empty();
	}

}
