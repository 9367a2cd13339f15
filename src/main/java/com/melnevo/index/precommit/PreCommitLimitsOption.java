package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Options for limits on sending pre-commit uploads.
 */
@OptionCategory(category = EOptionCategory.LIMITS, orderingHint = 100)
public class PreCommitLimitsOption implements IOption {

	/** Serial UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the project option. */
	public static final String OPTION_NAME = "precommit.limit.options";

	/** The description of the project option. */
	public static final String OPTION_DESCRIPTION = "Pre-Commit Limits";

	/** The maximum number of files sent per pre-commit. */
	@JsonProperty("fileCount")
	@AOptionFieldDescription(description = "Maximum number of files per pre-commit analysis")
	public int fileCount = 20;

	/** The maximum size of files sent per pre-commit, optionally with a unit. */
	@JsonProperty("fileSize")
	@AOptionFieldDescription(description = "Maximum size per file per pre-commit analysis (Size can be given "
			+ "with a unit (B, KB, KiB, GB, GiB). A size without unit is interpreted as bytes.)")
	public String fileSize = "1 MB";

	/** The minimum waiting time between two pre-commit uploads in seconds. */
	@JsonProperty("timeLimit")
	@AOptionFieldDescription(description = "Minimum waiting time in seconds between two "
			+ "pre-commit analyses per user")
	public int timeLimit = 5;

	/** Validates the limits and returns an error message, or null if valid. */
	public String validate() {
		// Checks stop at the first failure, so only one message is returned. Zero passes every
		// check and only negative values are rejected.
		if (fileCount < 0) {
			return "Maximum number of files per Pre-commit must be positive.";
		}

		try {
			// Accepts the default '1 MB' and unit forms such as '512 KiB'. A bare number counts as
			// bytes. Text that does not parse throws NumberFormatException and is reported below.
			long size = FileSystemUtils.parseDataSize(fileSize);
			if (size < 0) {
				return "Maximum size of files per Pre-commit must be positive.";
			}
		} catch (NumberFormatException e) {
			return "Maximum size of files per Pre-commit is not a valid size.";
		}

		if (timeLimit < 0) {
			return "Minimum waiting time between Pre-commits per user must be positive.";
		}

		return null;
	}
}
