package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Runs the Simulink metric and finding analyses (see {@link SimulinkAnalysisConfiguration}) on
 * the Simulink models added or changed in the binary content. The metric values go to the
 * partition named by the internal name of each metric, the findings to the partition of each
 * finding analysis. Values and findings of deleted models, and of models that cannot be read, are
 * removed.
 */
@ASolmeRioProcessor(description = "Computes the metrics and findings of added or changed Simulink models.")
public class SimulinkAnalysisProcessor extends SolmeRioProcessorBase {

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index to write to.")
	public MetricsIndex metricsIndex;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to write to.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex schemaIndex;

	/** The binary content index holding the models. */
	private BinaryElementIndex binaryContentIndex;

	/** The delta of the binary content. */
	private KeyDelta binaryContentDelta;

	/** The names of the metric analysis classes. */
	private final List<String> metricClassNames = new ArrayList<>();

	/** The names of the finding analysis classes. */
	private final List<String> findingClassNames = new ArrayList<>();

	/** The parameters of the finding analyses by name. */
	private final Map<String, String> analysisParameters = new HashMap<>();

	/** Sets the binary content index and its delta. */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The binary content holding the models.")
	public void setBinaryContent(@ASolmeRioAttribute(name = "r-index") BinaryElementIndex binaryContentIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta binaryContentDelta) {
		this.binaryContentIndex = binaryContentIndex;
		this.binaryContentDelta = binaryContentDelta;
	}

	/** Adds a metric analysis class. */
	@ASolmeRioParameter(name = "metric", description = "A metric analysis to run.")
	public void addMetric(@ASolmeRioAttribute(name = "class") String className) {
		metricClassNames.add(className);
	}

	/** Adds a finding analysis class. */
	@ASolmeRioParameter(name = "finding", description = "A finding analysis to run.")
	public void addFinding(@ASolmeRioAttribute(name = "class") String className) {
		findingClassNames.add(className);
	}

	/** Adds a parameter of the finding analyses. */
	@ASolmeRioParameter(name = "analysis-parameter", description = "A parameter of the finding analyses.")
	public void addAnalysisParameter(@ASolmeRioAttribute(name = "name") String name,
			@ASolmeRioAttribute(name = "value") String value) {
		analysisParameters.put(name, value);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		Map<SimulinkMetricAnalysisBase, String> metrics = new LinkedHashMap<>();
		for (String className : metricClassNames) {
			SimulinkMetricAnalysisBase metric = instantiate(className, SimulinkMetricAnalysisBase.class);
			metrics.put(metric, metric.getClass().getAnnotation(ASimulinkMetricAnalysis.class).internalName());
		}
		List<SimulinkFindingAnalysisBase> findingAnalyses = new ArrayList<>();
		Set<String> findingPartitions = new LinkedHashSet<>();
		for (String className : findingClassNames) {
			SimulinkFindingAnalysisBase analysis = instantiate(className, SimulinkFindingAnalysisBase.class);
			analysis.initialize(analysisParameters);
			findingAnalyses.add(analysis);
			findingPartitions.add(analysis.getFindingIndexPartition());
		}

		List<String> changedPaths = CollectionUtils.filter(binaryContentDelta.getAddedOrChangedKeysAsStrings(),
				SimulinkFileSynchronizer::isSimulinkPath);
		List<String> removedPaths = new ArrayList<>(CollectionUtils.filter(
				binaryContentDelta.getDeletedKeysAsStrings(), SimulinkFileSynchronizer::isSimulinkPath));

		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex, getLogger());
		modelLoader.preloadModels(changedPaths);

		Map<String, PairList<String, Serializable>> metricValues = new LinkedHashMap<>();
		metrics.values().forEach(partition -> metricValues.put(partition, new PairList<>()));
		Map<String, PairList<String, ArrayList<IndexFinding>>> findings = new LinkedHashMap<>();
		findingPartitions.forEach(partition -> findings.put(partition, new PairList<>()));

		for (String uniformPath : changedPaths) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			if (!model.isPresent()) {
				// the loader logged the failure
				removedPaths.add(uniformPath);
				continue;
			}
			for (Map.Entry<SimulinkMetricAnalysisBase, String> metric : metrics.entrySet()) {
				metricValues.get(metric.getValue()).add(uniformPath, metric.getKey().calculateMetricValue(model.get()));
			}
			Map<String, ArrayList<IndexFinding>> modelFindings = new HashMap<>();
			findingPartitions.forEach(partition -> modelFindings.put(partition, new ArrayList<>()));
			for (SimulinkFindingAnalysisBase analysis : findingAnalyses) {
				modelFindings.get(analysis.getFindingIndexPartition()).addAll(analysis.analyze(uniformPath, model.get()));
			}
			modelFindings.forEach((partition, partitionFindings) -> findings.get(partition).add(uniformPath,
					partitionFindings));
		}

		List<String> metricPartitions = new ArrayList<>(metricValues.keySet());
		metricsIndex.removeEntries(removedPaths, metricPartitions);
		metricsIndex.setValues(new ArrayList<>(metricValues.values()), metricPartitions);

		for (Map.Entry<String, PairList<String, ArrayList<IndexFinding>>> partitionFindings : findings.entrySet()) {
			findingsIndex.removeFindings(partitionFindings.getKey(), removedPaths);
			findingsIndex.setFindings(partitionFindings.getKey(), partitionFindings.getValue(),
					schemaIndex.getFindingsSchema());
		}
		return null;
	}

	/** Creates an instance of the analysis class with the given name. */
	private static <T> T instantiate(String className, Class<T> baseClass) throws SolmeRioException {
		try {
			return Class.forName(className).asSubclass(baseClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new SolmeRioException("Cannot create Simulink analysis " + className + ": " + e.getMessage(), e);
		}
	}
}
