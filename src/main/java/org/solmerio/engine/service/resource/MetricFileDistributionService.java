package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to serve "{@value #SERVICE_NAME}" requests.
 * It is used to get metric data of files that
 * match certain criteria.
 */
@ASolmeRioServiceDoc(description = "Returns a metric file distribution.")
@ASolmeRioService(id = MetricFileDistributionService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Double[]", description = "Returns the metric file distribution for the provided metric and regexes.")
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.METRIC_NAME_PARAMETER_NAME, description = "The name of the metric to be aggregated."),
	@ASolmeRioServiceParameterDoc(name = MetricFileDistributionService.FILE_REGEXES_PARAMETER_NAME, description = "An array of regular expressions.")
})
public class MetricFileDistributionService extends ResourceServiceBase {

	/** Name of the metric file distribution service */
	public static final String SERVICE_NAME = "metric-file-distribution";
	
	/** Name of parameter containing the name of the metric */
	public static final String METRIC_NAME_PARAMETER_NAME = "metric-name";
	
	/** Name of parameter containing the file regexes */
	public static final String FILE_REGEXES_PARAMETER_NAME = "file-regexes";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {
		
		// Retrieve metric name and regular expressions
		query.requireParameter(METRIC_NAME_PARAMETER_NAME);
		String metricName = query.getStringParameter(METRIC_NAME_PARAMETER_NAME);
		// The parameter is not required. If it is absent, no patterns are used.
		String[] fileRegexes = query.getParameters().get(FILE_REGEXES_PARAMETER_NAME);
		if (fileRegexes == null) {
			fileRegexes = new String[0];
		}
		
		// Get metric value position
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);
		// The metric name is looked up in the schema of the requested path.
		int metricPosition = schema.getValuePosition(metricName);
		
		// Calculate metric values
		PairList<String, Double> metricValues = getMetricValues(uniformPath, historyAccessOption, metricPosition);
		
		return aggregateMetricValues(metricValues, buildPatterns(fileRegexes));
	}
	
	/** Builds a list of compiled patterns from an array of string patterns. */
	private static List<Pattern> buildPatterns(String[] fileRegexes) throws InternalServiceException {
		try {
			// Pattern order becomes the order of the result array, and also sets matching
			// priority.
			return Arrays.stream(fileRegexes).map(Pattern::compile).collect(Collectors.toList());
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regular expression syntax!", e);
		}
	}
	
	/**
	 * Retrieves metric values for all leaf elements.
	 */
	private PairList<String, Double> getMetricValues(String uniformPath, HistoryAccessOption historyAccessOption, int metricPosition)
			throws StorageException {
		
		// Get architecture-free source paths
		List<String> allSourcePaths = new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
				uniformPath, getProjectStorageSystem(), historyAccessOption));
		
		// Calculate metric values for source paths
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);
		// Lookups use the architecture-free source paths, not the requested path, so architecture
		// subtrees are never scanned.
		PairList<String, MetricDirectoryEntry> entries = index.getEntriesStartingWith(allSourcePaths);
		PairList<String, Double> metricValues = new PairList<>();
		
		// Fill pair list for source paths
		for (int i = 0; i < entries.size(); i++) {
			MetricDirectoryEntry entry = entries.getSecond(i);
			// Only leaves are summed, so no value is counted twice through a parent directory.
			// Incomplete leaves are logged and left out.
			if (!entry.hasChildren()) {
				if (entry.isIncomplete()) {
					getLogger().error("Encountered incomplete entry: " + entry);
				} else {
					String entryPath = entries.getFirst(i);
					// A second filter drops architecture artifacts that the prefix lookup still
					// returned.
					if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(entryPath)) {
						metricValues.add(entryPath, (Double) entry.getValue(metricPosition));
					}
				}
			}
		}
		
		return metricValues;
	}
	
	/**
	 * Sums metric values based on the distribution of matching regular expressions.
	 */
	private static Double[] aggregateMetricValues(PairList<String, Double> metricValues, List<Pattern> patterns) {
		Double[] aggregatedValues = new Double[patterns.size()];
		// Slots with no matching path stay at 0.0 instead of null.
		Arrays.fill(aggregatedValues, 0.0);
		
		for (int i = 0; i < metricValues.size(); i++) {
			String uniformPath = metricValues.getFirst(i);
			
			for (int j = 0; j < patterns.size(); j++) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				// find() matches anywhere in the path. The first matching pattern claims the
				// value, so a path counts toward only one slot; for example, with patterns "src"
				// and "Test", src/FooTest adds only to slot 0.
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					break;
				}
			}
		}
		
		return aggregatedValues;
	}
}
