package com.melnevo.index.findings.kubescore;

import com.melnevo.core.log.parse.ParseLogEntry;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.scanner.ScannerException;

/** This class is responsible for discriminating Kubernetes resources. */
public class KubernetesResourceDiscriminator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TokenElementIndex contentIndex;
	private final TokenElementIndexCache contentIndexCache;
	private final List<String> allKubernetesKeys;
	private final CommitDescriptor schedulingCommit;
	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	public KubernetesResourceDiscriminator(TokenElementIndex contentIndex,
										   TokenElementIndexCache contentIndexCache,
										   CommitDescriptor schedulingCommit, List<String> allKubernetesKeys) {
		this.contentIndex = contentIndex;
		this.contentIndexCache = contentIndexCache;
		this.schedulingCommit = schedulingCommit;
		this.allKubernetesKeys = allKubernetesKeys;
	}

	/**
	 * Gets all kustomizations without a parent kustomization. Maps them to all affected files by a
	 * kustomization and all subkustomizations.
	 */
	public @NonNull Map<String, Set<String>> getRootKustomizationsWithAffectedFiles() throws StorageException {
		List<String> allKustomizeKeys = CollectionUtils.filter(this.allKubernetesKeys, KubernetesUtils::isKustomization);

		// A root kustomization is relevant for all files included by
		// its resources and all files referenced by subkustomizations.
		Map<String, Set<String>> rootKustomizationsWithAffectedFiles = new HashMap<>();
		// To ensure that kustomizations are interpreted as root kustomization,
		// we must validate that they are not part of any other kustomization
		// iteratively by building a set.
		// Example:
		// - C.g., A/kustomization.yaml and B/kustomization.yaml are relevant.
		// - A/kustomization includes B/kustomization, B is a part of A and therefore a subkustomization.
		// We handle cycles, so here also applies:
		// - if A/kustomization.yaml includes B/kustomization.yaml and B/kustomization.yaml includes A/kustomization.yaml.
		Set<String> filesIncludedInOtherKustomzations = new HashSet<>();
		// Order of iteration matters: a kustomization seen before any root that includes it is
		// first taken as a root, then dropped again at the remove step once a later kustomization
		// includes it.
		for (String kustomization : allKustomizeKeys) {
			if (filesIncludedInOtherKustomzations.contains(kustomization)) {
				// Kustomization is part of another kustomization, thus it is a subkustomization.
				continue;
			}
			// A fresh visited set per root means a subkustomization reached from two roots is
			// walked once for each; within one walk, cycles stop at the visited check.
			Set<String> affectedFiles = getFilesAffectedByKustomization(kustomization, new HashSet<>());
			// Root kustomization cannot be part of itself.
			affectedFiles.remove(kustomization);
			filesIncludedInOtherKustomzations.addAll(affectedFiles);
			// A kustomization reached here loses its root entry, so if A is processed before B and
			// B includes A, only B stays a root.
			affectedFiles.forEach(rootKustomizationsWithAffectedFiles::remove);
			rootKustomizationsWithAffectedFiles.put(kustomization, affectedFiles);
		}
		return rootKustomizationsWithAffectedFiles;
	}

	/** Gets all root helm charts, i.e., helm charts that are not part of other helm charts. */
	public @NonNull Set<String> getRootHelmCharts() throws StorageException {
		List<String> allHelmChartKeys = CollectionUtils.filter(this.allKubernetesKeys, KubernetesUtils::isHelmChart);
		Set<String> rootHelmCharts = new HashSet<>();
		for (String key : allHelmChartKeys) {
			String rootHelmChart = findRootHelmChart(key);
			if (rootHelmChart != null) {
				rootHelmCharts.add(rootHelmChart);
			}
		}
		return rootHelmCharts;
	}

	/**
	 * Files under any root chart's directory and every file reached by a root kustomization,
	 * including the kustomization itself, are removed; what remains is treated as a plain
	 * manifest.
	 */
	public @NonNull Set<String> getStaticManifests(Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
												   Set<String> rootHelmCharts) {
		Set<String> staticManifests = new HashSet<>(this.allKubernetesKeys);
		for (String rootHelmChart : rootHelmCharts) {
			// Matching is by the chart's parent directory followed by a separator, so with chart
			// "a/Chart.yaml" the file "a/x.yaml" is removed but a sibling "ab/x.yaml" is kept.
			String chartDirectory = UniformPathUtils.getParentPath(rootHelmChart);
			staticManifests = CollectionUtils.filterToSet(staticManifests,
					file -> !(chartDirectory.isEmpty() || file.startsWith(chartDirectory + "/")));
		}
		for (Map.Entry<String, Set<String>> rootKustomizationWithAffectedFiles : rootKustomizationsWithAffectedFiles.entrySet()) {
			staticManifests.remove(rootKustomizationWithAffectedFiles.getKey());
			staticManifests.removeAll(rootKustomizationWithAffectedFiles.getValue());
		}
		return staticManifests;
	}

	/**
	 * Collects Chart.yaml and Chart.yml candidates in every ancestor directory up to the
	 * repository root and returns the shortest existing one, i.e. the outermost chart. For
	 * "a/b/templates/x.yaml" the candidates run "a/b/templates/Chart.yaml" through "Chart.yml".
	 * Returns null if none exists.
	 */
	private @Nullable String findRootHelmChart(String originalPath) throws StorageException {
		List<String> candidates = new ArrayList<>();
		String parent = UniformPathUtils.getParentPath(originalPath);
		while (!parent.isEmpty()) {
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yaml"));
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yml"));
			parent = UniformPathUtils.getParentPath(parent);
		}
		candidates.add("Chart.yaml");
		candidates.add("Chart.yml");
		Set<String> allCharts = contentIndex.getContainedUniformPaths(candidates);
		if (allCharts.isEmpty()) {
			// Since we only consider .yml and .yaml files, this case might indicate an issue.
			// However, analysing anyway is fine here.
			LOGGER.error("Did not find any chart candidates for {}.", originalPath);
			return null;
		}
		// The shortest path is the chart nearest the root; two names of equal length at the same
		// level (.yaml and .yml) tie, and either may be returned.
		return allCharts.stream().min(Comparator.comparingInt(String::length)).get();
	}

	private Set<String> getFilesAffectedByKustomization(String kustomizationUniformPath,
														Set<String> visited) throws StorageException {
		// Returning empty for an already visited path breaks include cycles and makes the result
		// carry each file once.
		if (visited.contains(kustomizationUniformPath)) {
			return Collections.emptySet();
		}
		visited.add(kustomizationUniformPath);
		String kustomizationContent =
				KubernetesUtils.getContentForUniformPath(kustomizationUniformPath, this.contentIndexCache);
		try {
			Map<String, Object> parsedYaml =
					new Yaml(new SafeConstructor(new LoaderOptions())).load(kustomizationContent);
			// Handles all relative paths.
			Set<String> sources = KustomizationReader.getFilesForKustomization(kustomizationUniformPath, parsedYaml);
			Set<String> directories = getDirectories(sources);
			// Entries without an extension are taken as directories and replaced by the files of
			// the kustomization.yaml inside them; only that name is looked for, not
			// kustomization.yml.
			sources.removeAll(directories);
			// Find all subkustomizations.
			for (String directory : directories) {
				String kustomization = directory + "/kustomization.yaml";
				if (contentIndex.getTokenElement(kustomization) != null) {
					sources.addAll(getFilesAffectedByKustomization(kustomization, visited));
				} else {
					LOGGER.warn("Interpreted as directory, but no kustomization.yaml found: {}", directory);
				}
			}
			// The kustomization itself is part of its result so that a parent marks it as
			// included.
			sources.add(kustomizationUniformPath);
			return sources;
		} catch (ScannerException | ParserException e) {
			this.parseLogEntries.add(
					KubernetesUtils.createParseLogEntry(e.getMessage(), kustomizationUniformPath, this.schedulingCommit));
			return Collections.emptySet();
		} catch (StorageException e) {
			LOGGER.error(e);
			return Collections.emptySet();
		}
	}

	private static Set<String> getDirectories(Set<String> sources) {
		return sources.stream()
				.filter(source -> UniformPathUtils.getExtension(source) == null)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the live list, which grows with every later parse error.
	 */
	public List<ParseLogEntry> getParseLogEntries() {
		return this.parseLogEntries;
	}
}
