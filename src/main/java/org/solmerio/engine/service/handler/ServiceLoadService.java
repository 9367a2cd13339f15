package org.solmerio.engine.service.handler;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.ServiceLoadIndex.ServiceLoadEntry;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Returns information about service load
 */
@ASolmeRioService(id = "service-load", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns information about service load.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<LoadProfile>", description = "Returns load profiles.")
public class ServiceLoadService extends SolmeRioServiceBase {

	/** Pairs of load report durations. */
	public static final PairList<String, Long> REPORT_DURATIONS = new PairList<>();

	/** Initialize the report durations. */
	static {
		REPORT_DURATIONS.add("Last 24 hours", DateUtils.daysToMilliseconds(1));
		REPORT_DURATIONS.add("Last week", DateUtils.daysToMilliseconds(7));
		REPORT_DURATIONS.add("Last 30 days", DateUtils.daysToMilliseconds(30));
		REPORT_DURATIONS.add("Last 90 days", DateUtils.daysToMilliseconds(90));
		REPORT_DURATIONS.add("Last year", DateUtils.daysToMilliseconds(365));
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkViewSystemStatus();
		query.checkMethod(EHttpMethod.GET);

		ServiceLoadIndex serviceLoadIndex = openGlobalIndex(ServiceLoadIndex.class, null);

		// get load data since the earliest report
		Long duration = REPORT_DURATIONS.getSecond(REPORT_DURATIONS.size() - 1);
		List<ServiceLoadEntry> serviceLoadData = serviceLoadIndex
				.getLoadEntriesSince(System.currentTimeMillis() - duration);

		List<LoadProfile> result = new ArrayList<>();
		for (int i = 0; i < REPORT_DURATIONS.size(); i++) {
			result.add(buildLoadProfile(REPORT_DURATIONS.getFirst(i), REPORT_DURATIONS.getSecond(i), serviceLoadData));
		}

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Service load profile
	 */
	public static class LoadProfile {

		/** Description of this profile */
		@JsonProperty("description")
		private final String description;

		/**
		 * Maximum service calls by hour of the day. The maximum value should be
		 * used to identify the day with most demand.
		 */
		@JsonProperty("hourMaximum")
		private final int[] hourMaximum;

		/**
		 * Averages for every hour of the day. This profile identifies the busy
		 * hours of the day.
		 */
		@JsonProperty("hourAverage")
		private final int[] hourAverage;

		/** Constructor */
		public LoadProfile(String description, int[] hourMaximum, int[] hourAverage) {
			this.description = description;
			this.hourMaximum = hourMaximum;
			this.hourAverage = hourAverage;
		}

	}

	/** Builds a load profile */
	private static LoadProfile buildLoadProfile(String name, long durationInMilliseconds,
			List<ServiceLoadEntry> serviceLoadData) {
		int[] hourMaximum = new int[24];
		long[] hourSum = new long[24];
		long threshold = System.currentTimeMillis() - durationInMilliseconds;
		for (ServiceLoadEntry entry : serviceLoadData) {
			// Entries are filtered per profile against a threshold from a new clock read, so each
			// profile sees only its own window.
			if (entry.getTimestamp() < threshold) {
				continue;
			}

			// Hours use the server's default time zone, while keys use epoch hours.
			int hour = determineHour(entry.getTimestamp());
			hourMaximum[hour] = Math.max(hourMaximum[hour], entry.getMaxServiceCalls());
			hourSum[hour] += entry.getSumServiceCalls();
		}

		int[] hourAverage = new int[24];
		double days = durationInMilliseconds / (double) DateUtils.daysToMilliseconds(1);
		for (int i = 0; i < 24; i++) {
			// Dividing the hourly sum by 60 gives mean calls per minute, e.g. 1200 calls gives 20.
			// Sums across days are divided by the day count of the window.
			hourAverage[i] = (int) (hourSum[i] / 60.0 / days);
		}

		return new LoadProfile(name, hourMaximum, hourAverage);
	}

	/** Determine the hour in the date for the given timestamp. */
	private static int determineHour(long timestamp) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).getHour();
	}

}
