package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Option to define the schedule for processing all 'late' uploads, i.e.
 * uploads for old timestamps. The age threshold defining when an upload is
 * considered late can be configured as well. The processing is done by the
 * scheduled {@link DelayedExternalUploadIntegrationTrigger}.
 */
@OptionCategory(category = EOptionCategory.LIMITS, orderingHint = 1000)
public class LateExternalUploadScheduleOption implements IOption {

	/** Default threshold in minutes */
	private static final int DEFAULT_AGE_THRESHOLD = 60;

	/** Version UID */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "late.upload.schedule";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "Late External Upload Processing";

	/**
	 * Schedule to integrate/process all late uploaded data.
	 */
	@JsonProperty("uploadSchedule")
	@AOptionFieldDescription(description = "Upload schedule defining when to process uploads for old timestamps "
			+ "causing potentially expensive rollback operations. "
			+ "Leave empty for 'normal' upload processing.")
	@AScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	public String uploadSchedule = "";

	/** Upload age threshold defining when an upload is considered late. */
	@JsonProperty("uploadAgeThreshold")
	@AOptionFieldDescription(description = "Age threshold in minutes defining when an upload is considered 'late'")
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always accepts, so neither schedule nor threshold is checked here.
		return null;
	}

	/** Loads the upload schedule from the server option index. Returns null if the option is not set. */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry
				.getInstance()
				.getServerOption(OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);
		// When the option has never been stored, null tells callers no late schedule is
		// configured.
		if (lateUploadOption == null) {
			return null;
		}
		return lateUploadOption.uploadSchedule;
	}

	/** Returns the upload age threshold. */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry
				.getInstance()
				.getServerOption(OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);
		// Without a stored option the default of sixty minutes applies.
		if (lateUploadOption == null) {
			return DEFAULT_AGE_THRESHOLD;
		}
		return lateUploadOption.uploadAgeThreshold;
	}
}
