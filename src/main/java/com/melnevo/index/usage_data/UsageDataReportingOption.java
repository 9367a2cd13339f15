package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Server option deciding whether and when usage data of this instance are sent to the vendor
 * ({@link UsageDataUploadTrigger}) and which parts they include (see {@link UsageDataCollector}).
 */
@OptionCategory(category = EOptionCategory.SERVER)
public class UsageDataReportingOption implements IOption {

	/** For serialization. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "usage-data-reporting";

	/** Whether usage data are sent at all. */
	@JsonProperty("sendUsageInfo")
	@OptionFieldDescription(description = "Send anonymous usage data to improve the product.")
	public boolean sendUsageInfo = false;

	/** When the usage data are sent. */
	@JsonProperty("schedule")
	@OptionFieldDescription(description = "Schedule for sending the usage data.")
	@AScheduleOption(triggerClass = UsageDataUploadTrigger.class)
	public String schedule = "";

	/** Whether the numbers of active users are included. */
	@JsonProperty("includeUsers")
	@OptionFieldDescription(description = "Include the numbers of users active in the last week, month and year.")
	public boolean includeUsers = true;

	/** Whether the number of projects is included. */
	@JsonProperty("includeProjects")
	@OptionFieldDescription(description = "Include the number of projects.")
	public boolean includeProjects = true;

	/** Whether information on the system (Java, operating system, memory) is included. */
	@JsonProperty("includeSystem")
	@OptionFieldDescription(description = "Include information on the system (Java version, operating system, memory).")
	public boolean includeSystem = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		return null;
	}
}
