package com.melnevo.index.gitbridge.abap;

/**
 * Describes the overall result of the update. For documentation of the meaning
 * of the individual properties, see their getters.
 */
public class UpdateResult {

	/**
	 * If no update was performed, e.g use this for the exceptional case where
	 * the wrong ABAP export zip folder was configured.
	 */
	public static final UpdateResult NOTHING_UPDATED = new UpdateResult(false, false);

	/**
	 * If at least one update was performed.
	 * <p>
	 * The definition of <em>update</em> is a commit of at least one ABAP
	 * artifact or an error <em>during</em> the update.
	 * <p>
	 * This does not include errors (1) before the update process or (2) after
	 * this method call, because the errors (1) do not affect the update of the
	 * git repository <em>during</em> this method call nor do the errors (2).
	 */
	private final boolean isAnyCommitPerformed;

	/**
	 * If it is possible that this git has some outdated or missing coverage
	 * data because (1) data could not be imported due to the error with the
	 * exported files or (2) during the update an error occurred by which one or
	 * more zip files were not added to git, which may or may not include
	 * coverage
	 */
	private final boolean isCoverageDataOutdatedOrMissing;

	/** @see #isAnyCommitPerformed */
	public UpdateResult(boolean isAnyCommitPerformed, boolean isCoverageDataOutdatedOrMissing) {
		this.isAnyCommitPerformed = isAnyCommitPerformed;
		this.isCoverageDataOutdatedOrMissing = isCoverageDataOutdatedOrMissing;
	}

	/** @see #isAnyCommitPerformed */
	public boolean isAnyCommitPerformed() {
		return isAnyCommitPerformed;
	}

	/** @see #isCoverageDataOutdatedOrMissing */
	public boolean isCoverageDataOutdatedOrMissing() {
		return isCoverageDataOutdatedOrMissing;
	}

}
