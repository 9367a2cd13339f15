/*
 * Answers GET requests with counts of recently active users. After the permission and method
 * checks it loads every stored last-activity timestamp once. For each labelled duration in
 * ServiceLoadService.REPORT_DURATIONS it counts the timestamps newer than now minus that duration,
 * then serializes the list of label and count pairs.
 */
package org.solmerio.engine.service.user;

import com.fasterxml.jackson.annotation.JsonProperty;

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
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the number of active users for several durations.
 */
@ASolmeRioService(id = "user-activity-history", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns historical information about active users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<UserActivity>", description = "Returns user activity statistics.")
public class UserLastActivityService extends SolmeRioServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The permission and method checks run before any index is opened, so a rejected request
		// reads no data.
		getPermissions().checkViewSystemStatus();
		query.checkMethod(EHttpMethod.GET);

		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class, null);

		// Keys are dropped; each stored entry contributes one timestamp, so the counts are per
		// key, not per activity event.
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();
		List<UserActivity> result = new ArrayList<>();
		// Each entry pairs a label with a duration in milliseconds, and result keeps that order.
		for (int i = 0; i < ServiceLoadService.REPORT_DURATIONS.size(); i++) {
			result.add(calculateActiveUsers(ServiceLoadService.REPORT_DURATIONS.getFirst(i),
					ServiceLoadService.REPORT_DURATIONS.getSecond(i), lastActivityTimestamps));
		}

		return serializeObjectToHttp(result, query);
	}

	private static UserActivity calculateActiveUsers(String since, long durationInMilliseconds,
			List<Long> lastActivityTimestamps) {
		return new UserActivity(since, calculateActiveUsers(durationInMilliseconds, lastActivityTimestamps));
	}

	/**
	 * Returns the number of active users in the given duration, relative to
	 * now.
	 */
	public static int calculateActiveUsers(long durationInMilliseconds, List<Long> lastActivityTimestamps) {
		// With now at 1,000,000 and a duration of 600,000 the threshold is 400,000: a timestamp of
		// 400,000 is not counted, 400,001 is, and timestamps later than now also count.
		long threshold = System.currentTimeMillis() - durationInMilliseconds;
		// A null timestamp in the list would throw on unboxing.
		return (int)lastActivityTimestamps.stream().mapToLong((x) -> (long)x).filter(x -> x > threshold).count();
	}

	/**
	 * Object returned by this service.
	 */
	public static class UserActivity {
		/**
		 * The amount of time the number of active users was calculated over.
		 */
		@JsonProperty("since")
		private final String since;

		/**
		 * The number of unique users seen in that duration ago from now.
		 */
		@JsonProperty("count")
		private final int count;

		/** Constructor. */
		public UserActivity(String since, int count) {
			this.since = since;
			this.count = count;
		}

		public String getSince() {
			return since;
		}

		public int getCount() {
			return count;
		}
	}
}
