/*
 * Holds a server-level monitoring option that turns S3 garbage monitoring on and sets when its
 * trigger runs. The option is included in backups and exported to TypeScript. Jackson reads and
 * writes its two public fields under the names "enabled" and "schedule". validate checks the only
 * rule between the two fields and returns a message when that rule is broken, or null otherwise.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import org.solmerio.engine.index.shared.IOption;
import com.melnevo.core.option.Option;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link Option} to enable S3 garbage monitoring. The schedule triggers {@link S3GarbageMonitoringTrigger}.
 */
@ExportToTypeScript
@Option(id = S3GarbageMonitoringOption.OPTION_ID, name = S3GarbageMonitoringOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.MONITORING)
@IndexValueClass(containedInBackup = true)
public class S3GarbageMonitoringOption implements IOption {

	private static final long serialVersionUID = 1L;
	protected static final String OPTION_ID = "repository.s3.garbage.monitoring";
	protected static final String OPTION_NAME = "S3 Garbage Monitoring";
	/**
	 * Off by default, so validation passes until someone enables monitoring.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable automatic S3 garbage monitoring. If enabled, please configure a scheduling interval as well.", description = "Enable automatic garbage monitoring. If enabled, please configure a scheduling interval as well.")
	public boolean enabled = false;

	@JsonProperty("schedule")
	@OptionFieldDescription(name = "Defines when the S3 Garbage monitoring trigger is scheduled. Has no effect if garbage monitoring is disabled.")
	@ScheduleOption(triggerClass = S3GarbageMonitoringTrigger.class, enablementOption = "enabled")
	public String schedule = "@midnight";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// An empty schedule is rejected only while monitoring is enabled. With enabled true and
		// schedule "", the message below is returned. With enabled false and schedule "", the
		// check fails and null is returned.
		if (enabled && StringUtils.isEmpty(schedule)) {
			return "Enabling automatic S3 Storage Size Monitoring has no effect without providing a schedule.";
		}
		return null;
	}
}
