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
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for checking and executing schedules contained within server options.
 */
public class ScheduleOptionUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Validates all schedules within the provided option. */
	public static String validateScheduleOptions(IOption option) {
		// Only fields annotated with AScheduleOption are checked; other option fields are never
		// parsed as cron patterns.
		for (Field field : getScheduleFields(option)) {
			try {
				getSchedulingPattern(field, option);
			} catch (InvalidPatternException e) {
				// Stops at the first invalid field, so only one error is reported even if several
				// schedules are wrong.
				return "Invalid cron pattern or macro provided for '" +
						field.getAnnotation(OptionFieldDescription.class).description() + "': " + e.getMessage();
			}
		}
		// Null means every schedule is valid, including options with no schedule fields or only
		// empty schedules.
		return null;
	}

	/** Reads schedule from the given field and creates a {@link SchedulingPattern} from it. */
	private static SchedulingPattern getSchedulingPattern(Field field, IOption option)
			throws InvalidPatternException {
		Object scheduleValue = null;
		try {
			// Fields are read reflectively, so they must be accessible on the option instance.
			scheduleValue = field.get(option);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This should not happen as we check fields at construction time!");
		}

		// Only String (or null) fields may carry AScheduleOption; any other type fails this
		// assertion.
		CCSMAssert.isTrue(scheduleValue == null || scheduleValue instanceof String, "Schedule must be a string!");

		String schedule = (String) scheduleValue;

		// An empty or null schedule means the schedule is switched off, so null is returned rather
		// than a pattern.
		if (StringUtils.isEmpty(schedule)) {
			return null;
		}

		return createSchedulingPattern(schedule);
	}

	/** Creates a {@link SchedulingPattern} from the given schedule. */
	private static SchedulingPattern createSchedulingPattern(String schedule) {
		// A known macro name is replaced by its cron expression first; anything else is parsed as
		// a raw cron pattern.
		ECrontabMacro macro = ECrontabMacro.valueOfSchedule(schedule);
		if (macro != null) {
			return new SchedulingPattern(macro.getExpression());
		}
		return new SchedulingPattern(schedule);
	}

	/** Returns all the schedule fields in the given option. */
	private static List<Field> getScheduleFields(IOption option) {
		List<Field> result = new ArrayList<Field>();

		// Fields come from OptionDescriptor, so the same set of fields is seen here as elsewhere
		// for this option class.
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(AScheduleOption.class)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Returns a list of scheduled OptionJobs for IOptions in Melnevo which are marked as scheduled and whose schedule
	 * matches the given time.
	 */
	public static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis,
			IStorageSystemProvider storageSystemProvider) throws StorageException {

		// Reads every server option on each call, so this runs once per scheduling tick with the
		// current time.
		Map<String, IOption> options = ServerOptionRegistry.getAllServerOptions(storageSystemProvider);
		List<JobDescriptor> jobs = new ArrayList<>();

		for (Map.Entry<String, IOption> entry : options.entrySet()) {
			for (Class<? extends PrivilegedTriggerBase> triggerClass : getScheduledTriggers(entry.getValue(),
					currentTimeMillis)) {
				// The option key is passed to the trigger as its parameter, so the trigger knows
				// which option scheduled it.
				String optionName = entry.getKey();
				jobs.add(JobDescriptor.createMaintenanceTriggerWithParameter(triggerClass, optionName,
						"Scheduled due to option: " + optionName));
			}
		}

		return jobs;
	}

	/** Returns the trigger classes to be executed for the given option. */
	private static List<Class<? extends PrivilegedTriggerBase>> getScheduledTriggers(IOption option,
			long currentTimeMillis) {

		List<Class<? extends PrivilegedTriggerBase>> triggers = new ArrayList<>();

		for (Field field : getScheduleFields(option)) {
			try {
				SchedulingPattern schedulingPattern = getSchedulingPattern(field, option);
				// A null pattern (empty schedule) never matches, so disabled schedules produce no
				// job.
				if (schedulingPattern != null && schedulingPattern.match(currentTimeMillis)) {
					triggers.add(field.getAnnotation(AScheduleOption.class).triggerClass());
				}
			} catch (InvalidPatternException e) {
				// An invalid pattern is only logged here so that one bad field does not stop the
				// other fields or options from being scheduled.
				LOGGER.error("Found invalid crontab entry in options: " + e.getMessage(), e);
			}
		}
		return triggers;
	}
}
