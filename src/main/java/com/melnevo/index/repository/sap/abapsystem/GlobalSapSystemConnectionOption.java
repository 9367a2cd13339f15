package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** Global settings for SAP JCo connections */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 90)
public class GlobalSapSystemConnectionOption implements IOption {

	/**
	 * Serialized form version of this option; change it when fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** The option name */
	public static final String OPTION_NAME = "sap.abap.global";

	/** The option description */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connections - Global Settings";

	/** Full path to the library which provides the SNC service */
	@JsonProperty("jcoSncLibrary")
	@OptionFieldDescription(description = "Full path to the library which provides the SNC service")
	public String jcoSncLibrary = "";

	/** Schedule for requesting results for asynchronous ABAP exports */
	@JsonProperty("asynchronousExportResultRequestSchedule")
	@OptionFieldDescription(description = "Schedule for requesting results of asynchronous ABAP exports (for example '*/10 * * * *' to check every 10 minutes if background job in SAP system has finshed)")
	@AScheduleOption(triggerClass = AsynchronousAbapUpdateTrigger.class)
	public String asynchronousExportResultRequestSchedule = "*/10 * * * *";

	/** Maximum wait time for asynchronous jobs in hours. */
	@JsonProperty("maxAsynchronousWaitHours")
	@OptionFieldDescription(description = "Maximum wait time in hours for results of asynchronous ABAP export jobs. Scheduled jobs will not be polled anymore for results after this time-out.")
	public int maxAsynchronousWaitHours = 24;

	@Override
	public String validate() {
		// An empty or null path means no SNC is used; a path of only blanks is not empty and is
		// checked as a file after trimming.
		if (StringUtils.isEmpty(jcoSncLibrary)) {
			// no SNC will be used. Valid case.
			return null;
		}

		// The path is trimmed for the checks, but the messages show the value as entered.
		File sncLibraryFile = new File(jcoSncLibrary.trim());

		if (!sncLibraryFile.exists()) {
			return "SNC library file " + jcoSncLibrary + " not found.";
		}

		if (!sncLibraryFile.isFile()) {
			return "SNC library file " + jcoSncLibrary + " is not a file.";
		}

		return null;
	}

}
