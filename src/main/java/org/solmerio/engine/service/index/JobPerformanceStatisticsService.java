/*
 * Builds a semicolon-separated CSV report of worker job durations and input delta sizes, grouped
 * by names formed from the requested separation criteria. process checks administrative access and
 * parses the criteria. It then reads the entries of every log level from each visible project's
 * worker log index and adds each entry to two ListMaps keyed by group name. createResult writes
 * one row per group, in sorted order, with the count, the total time, and the min, max, mean and
 * median of both measures. The two maps are the state shared between the insert steps and the
 * output step.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.math.EAggregationStrategy;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Service that produces summary statistics on job execution, based on worker logs.
 */
@ASolmeRioService(type = ESolmeRioServiceType.DEBUG, scopes = ESolmeRioServiceScope.GLOBAL, id = "debug-job-performance.csv")
@ASolmeRioServiceDoc(description = "Provides statistics on job execution performance.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "CSV text", description = "Returns the statistics.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = JobPerformanceStatisticsService.SEPARATION_PARAMETER, description = "A "
		+ "JobPerformanceStatisticsService.ESeparationCriterion used to form groups of jobs. For example a value of "
		+ "PROJECT will cause statistics in different projects to be reported separately. Multiple criteria may be "
		+ "given.")
public class JobPerformanceStatisticsService extends SolmeRioServiceBase {

	/** Name of URL parameter to set separation criterion. */
	public static final String SEPARATION_PARAMETER = "separation";

	/** Separator for output. */
	private static final String SEPARATOR = ";";

	/** Aggregation strategies used to create per-group output. */
	private static final EAggregationStrategy[] AGGREGATION_STRATEGIES = new EAggregationStrategy[] {
			EAggregationStrategy.MIN, EAggregationStrategy.MAX, EAggregationStrategy.MEAN, EAggregationStrategy.MEDIAN };

	/** Map recording the run-time per name (in seconds) */
	private final ListMap<String, Double> runningTimes = new ListMap<>();

	/** Map recording the input sizes (delta) per name. */
	private final ListMap<String, Integer> inputDeltaSizes = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Administrative access is checked before any project log is read.
		getPermissions().checkAccessAdministrativeServices();
		// An invalid criterion throws here, before any index is opened.
		List<ESeparationCriterion> separationCriteria = determineSeparationCriteria(query);

		// Only projects visible to the caller contribute entries.
		for (String projectId : getPermissions().getVisibleProjects(false, false, true)) {
			ProjectWorkerLogIndex logIndex = LogServiceUtils.getProjectWorkerLogIndex(
					getProjectStorageSystem(projectId), projectId);

			// The bounds 0 and Long.MAX_VALUE leave the requested range open, so each level's
			// entries are all read and merged into the same groups.
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				insertEntries(logIndex.getEntries(level, 0, Long.MAX_VALUE), separationCriteria);
			}
		}

		return createResult();
	}

	/** Inserts the entries into the record. */
	private void insertEntries(List<ShortWorkerLog> entries, List<ESeparationCriterion> separationCriteria) {
		for (ShortWorkerLog entry : entries) {
			insertEntry(entry, separationCriteria);
		}
	}

	/** Insert the single entry */
	private void insertEntry(ShortWorkerLog entry, List<ESeparationCriterion> separationCriteria) {
		// Criterion values are joined with ':' in the order the parameter values were given. For
		// example, separation=PROJECT&separation=WORKER gives names such as "alpha:w1". With no
		// criteria the name stays empty, so every entry lands in one group.
		StringBuilder nameBuilder = new StringBuilder();
		for (ESeparationCriterion separationCriterion : separationCriteria) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(":");
			}
			nameBuilder.append(separationCriterion.extractValue(entry));
		}

		String name = nameBuilder.toString();

		// Division by 1000.0 keeps the fraction: a finish-start difference of 2500 is stored as
		// 2.5.
		runningTimes.add(name, (entry.getFinishTime() - entry.getStartTime()) / 1000.0);
		// Both maps get one value per entry under the same name, so their key sets and list
		// lengths match. createResult relies on this when it reads inputDeltaSizes with the keys
		// of runningTimes.
		inputDeltaSizes.add(name, entry.getInputDeltaSize());
	}

	/** Creates the result. */
	private HttpResult createResult() {
		StringBuilder builder = new StringBuilder();

		// The header has 11 columns: NAME, FREQUENCY, OVERALL_TIME, then MIN, MAX, MEAN and MEDIAN
		// for TIME, then the same four for INPUT_SIZE, matching the row layout below.
		builder.append("NAME");
		builder.append(SEPARATOR);
		builder.append("FREQUENCY");
		builder.append(SEPARATOR);
		builder.append("OVERALL_TIME");
		appendHeadings(builder, "TIME");
		appendHeadings(builder, "INPUT_SIZE");
		builder.append("\n");

		// Rows are sorted by group name; if no entries were found, the output is the header line
		// alone.
		for (String key : CollectionUtils.sort(runningTimes.getKeys())) {
			builder.append(key);
			builder.append(SEPARATOR);
			List<Double> runningSizes = runningTimes.getCollection(key);
			builder.append(runningSizes.size());
			builder.append(SEPARATOR);
			// OVERALL_TIME is the sum of the group's durations, so 2.5 and 1.5 give 4.0.
			builder.append(MathUtils.sum(runningSizes));
			appendStatistics(builder, runningSizes);
			appendStatistics(builder, inputDeltaSizes.getCollection(key));
			builder.append("\n");
		}

		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}

	/** Appends the headings to a string builder. */
	private static void appendHeadings(StringBuilder builder, String attributeName) {
		// Each heading is preceded by the separator, so no line ends with one. The order follows
		// AGGREGATION_STRATEGIES, as the values in appendStatistics do.
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.name() + "_" + attributeName);
		}

	}

	/** Appends an aggregated list to a string builder. */
	private static void appendStatistics(StringBuilder builder, List<? extends Number> values) {
		// Values come in the same strategy order as the headings, so every column lines up with
		// its header.
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.getAggregator().aggregate(values));
		}
	}

	/** Extract {@linkplain ESeparationCriterion}. */
	private static List<ESeparationCriterion> determineSeparationCriteria(HttpQuery query)
			throws ServiceNotFoundException {
		List<ESeparationCriterion> separationCriteria = new ArrayList<>();

		// The parameter may repeat, and each value is matched ignoring case, so "project" selects
		// PROJECT. If the parameter is absent, the list stays empty.
		String[] separationValues = query.getParameters().get(SEPARATION_PARAMETER);
		if (separationValues != null) {
			for (String separationValue : separationValues) {
				ESeparationCriterion value = EnumUtils.valueOfIgnoreCase(ESeparationCriterion.class, separationValue);
				if (value == null) {
					// One unknown value rejects the whole request.
					throw new ServiceNotFoundException("Invalid separation criterion: " + separationValue);
				}
				separationCriteria.add(value);
			}
		}

		return separationCriteria;
	}

	/** Criterion used to separate the runtime statistics. */
	public enum ESeparationCriterion {
		/** Commit for which the run was performed. */
		COMMIT {

			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				// The analyzed commit is rendered through its toString form.
				return entry.getAnalyzedCommit().toString();
			}
		},

		/** Trigger that executed the run. */
		TRIGGER {

			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getTriggerName();
			}
		},

		/** Project the run was executed in. */
		PROJECT {
			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getProjectName();
			}
		},

		/** The worker that ran. */
		WORKER {
			/** {@inheritDoc} */
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getWorkerId();
			}
		};

		/** Extracts the corresponding attribute from an {@link ShortWorkerLog}. */
		public abstract String extractValue(ShortWorkerLog entry);
	}
}
