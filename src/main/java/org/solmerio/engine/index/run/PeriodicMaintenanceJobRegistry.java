package org.solmerio.engine.index.run;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registry keeping track of periodic triggers, which are scheduled without
 * requiring a commit.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The singleton instance of the only registry. */
	private static PeriodicMaintenanceJobRegistry instance;

	/** Map of scheduled triggers and the cron pattern when they shall trigger. */
	private final PairList<SchedulingPattern, Class<? extends PrivilegedTriggerBase>> scheduledTriggers = new PairList<>();

	/** Private constructor. */
	private PeriodicMaintenanceJobRegistry() {
	}

	/** Obtains singleton instance of this class. */
	public static synchronized PeriodicMaintenanceJobRegistry getInstance() {
		// Lazy creation is guarded by the synchronized method, so concurrent first calls still get
		// one instance.
		if (instance == null) {
			instance = new PeriodicMaintenanceJobRegistry();
		}
		return instance;
	}

	/**
	 * Adds a scheduled trigger according to the given cron pattern. The cron
	 * pattern must be in the Unix crontab format, as supported by
	 * {@link SchedulingPattern}.
	 */
	public synchronized void addScheduledTrigger(String cronExpression, Class<? extends PrivilegedTriggerBase> triggerClass) {
		// The pattern is parsed here, so an invalid cron expression fails on registration, not on
		// matching.
		scheduledTriggers.add(new SchedulingPattern(cronExpression),
				triggerClass);
	}

	/**
	 * Get job descriptors for reprocessing of all periodic triggers whose
	 * scheduling pattern matches the current time given by
	 * <code>currentTimeMillis</code>.
	 */
	public synchronized List<JobDescriptor> getScheduledJobs(long currentTimeMillis) {
		List<JobDescriptor> jobs = new ArrayList<>();
		for (int i = 0; i < scheduledTriggers.size(); ++i) {
			// Every registered trigger whose pattern matches the given time yields one job; the
			// same trigger class registered twice yields two.
			if (scheduledTriggers.getFirst(i).match(currentTimeMillis)) {
				// Maintenance jobs use the fixed name "##maintenance##" and null commits, which
				// JobQueue sorts first and preserves on rollback unless the trigger itself
				// refuses.
				jobs.add(new JobDescriptor("##maintenance##",
						scheduledTriggers.getSecond(i), null, null,
						"Scheduled as regular maintenance job."));
			}
		}
		return jobs;
	}

}
