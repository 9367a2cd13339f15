package org.solmerio.engine.index.option;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides access to the options, which define a schedule for a
 * {@link PrivilegedTriggerBase}
 */
public class ScheduleOptionUtils {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checks all schedule options of the given {@link IOption} for valid
	 * crontab configurations, taking macros into account. Returns an error
	 * message for the first invalid one or null if all are valid.
	 */
	public static String validateScheduleOptions(IOption option) {
		// Only the first invalid field is reported, and any fields after it are not checked.
		for (Field field : getScheduleFields(option)) {
			try {
				getSchedulingPattern(field, option);
			} catch (InvalidPatternException e) {
				return "Invalid cron pattern or macro provided for '"
						+ field.getAnnotation(AOptionFieldDescription.class).description() + "': " + e.getMessage();
			}
		}

		return null;
	}

	/**
	 * Returns the scheduling pattern for a field of an {@link IOption} which is
	 * annotated with {@link AScheduleOption}, or null if the schedule is empty.
	 * The option stores the schedule as a string with the usual crontab syntax.
	 * In addition we support the macros of {@link ECrontabMacro}.
	 */
	private static SchedulingPattern getSchedulingPattern(Field field, IOption option) throws InvalidPatternException {
		Object scheduleValue = null;
		try {
			scheduleValue = field.get(option);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			// Option fields are public, as in the shown options, so field.get is not expected to
			// fail here.
			CCSMAssert.fail("This should not happen as we check fields at construction time!");
		}
		CCSMAssert.isTrue(scheduleValue == null || scheduleValue instanceof String, "Schedule must be a string!");

		String schedule = (String) scheduleValue;
		// An empty or null schedule means no schedule is set, so it counts as valid and never
		// triggers anything.
		if (StringUtils.isEmpty(schedule)) {
			return null;
		}
		return createSchedulingPattern(schedule);
	}

	/**
	 * Creates a scheduling pattern according to the provided schedule (which
	 * may be a cron pattern or a macro).
	 */
	private static SchedulingPattern createSchedulingPattern(String schedule) {
		// Macros are checked before the text is parsed as a cron pattern, so a macro name never
		// reaches the cron parser directly.
		ECrontabMacro macro = ECrontabMacro.valueOfSchedule(schedule);
		if (macro != null) {
			// it is a macro, convert to cron pattern and create scheduler
			return new SchedulingPattern(macro.getExpression());
		} else {
			// otherwise, it is already an expression
			return new SchedulingPattern(schedule);
		}
	}

	/**
	 * Returns all option {@link Field}s of the class of the provided option
	 * which have the {@link AScheduleOption} annotation.
	 */
	private static List<Field> getScheduleFields(IOption option) {
		List<Field> result = new ArrayList<>();
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(AScheduleOption.class)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Returns all {@link JobDescriptor}s which are triggered due to configured
	 * {@link IOption}s at the provided point of time. The
	 * {@link JobDescriptor}s contains the necessary parameters so that the
	 * scheduled {@link PrivilegedTriggerBase} can retrieve the corresponding
	 * schedule option.
	 */
	public static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis,
			IStorageSystemProvider storageSystemProvider) throws StorageException {

		Map<String, IOption> options = ServerOptionRegistry.getAllServerOptions(storageSystemProvider);

		// go through all options and look for scheduled triggers
		List<JobDescriptor> jobs = new ArrayList<>();
		for (Map.Entry<String, IOption> entry : options.entrySet()) {
			// One option can schedule several triggers, one for each matching schedule field, and
			// each gets its own job with the option name as parameter.
			for (Class<? extends PrivilegedTriggerBase> triggerClass : getScheduledTriggers(entry.getValue(),
					currentTimeMillis)) {
				String optionName = entry.getKey();
				jobs.add(JobDescriptor.createMaintenanceTriggerWithParameter(triggerClass, optionName,
						"Scheduled due to option: " + optionName));
			}
		}
		return jobs;
	}

	/**
	 * Returns all {@link PrivilegedTriggerBase} classes which are triggered due
	 * to configured schedule options of the provided {@link IOption} at the
	 * provided point of time
	 */
	private static List<Class<? extends PrivilegedTriggerBase>> getScheduledTriggers(IOption option,
			long currentTimeMillis) {
		List<Class<? extends PrivilegedTriggerBase>> triggers = new ArrayList<>();
		for (Field field : getScheduleFields(option)) {
			try {
				SchedulingPattern schedulingPattern = getSchedulingPattern(field, option);
				// A match is tested against the given instant, so callers are expected to call
				// this once for each scheduling tick.
				if (schedulingPattern != null && schedulingPattern.match(currentTimeMillis)) {
					triggers.add(field.getAnnotation(AScheduleOption.class).triggerClass());
				}
			} catch (InvalidPatternException e) {
				// An invalid pattern only skips that field, so the other fields and options are
				// still scheduled.
				LOGGER.error("Found invalid crontab entry in options: " + e.getMessage(), e);
			}
		}
		return triggers;
	}

}
