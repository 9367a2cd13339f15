package org.solmerio.engine.index.shared;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * A finding representation as stored and accessed in the index. In particular,
 * this representation contains identification information if the finding is
 * historic or affects an ancient analysis output.
 */
public class IndexFinding extends DetachedFinding {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Analysis timestamp to use if the timestamp should take a certain default
	 * value. Represents the 'real-time' analysis state of the index.
	 */
	public static final long NO_TIMESTAMP = -1;

	/**
	 * Separator between category and group name to create the final type identifier
	 */
	public static final String TYPE_ID_SEPARATOR = "/";

	/**
	 * Analysis timestamp to which the finding (or the finding analysis) belongs.
	 * This can be a value other than {@link #NO_TIMESTAMP} is either a) the finding
	 * comes from the current analysis but is targeted to an old analysis output or
	 * b) the finding is historic and our analysis output backrefers to the old
	 * analysis.
	 */
	private long analysisTimestamp = NO_TIMESTAMP;

	/** Identifier of this type of finding. */
	private final String typeId;

	/** Constructor transforming a finding into an index finding. */
	public IndexFinding(Finding finding) {
		// analysisTimestamp keeps NO_TIMESTAMP, so the finding counts as real-time.
		super(finding);
		// This must run after super, because it reads the category and group names set there.
		this.typeId = determineTypeId();
	}

	/**
	 * Copies the finding points specified by the given finding and additionally
	 * sets the analysis timestamp. Generates type ID based on category and group
	 * name
	 */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		this.typeId = determineTypeId();
	}

	/**
	 * Copies the finding points specified by the given finding and additionally
	 * sets the analysis timestamp and the type ID.
	 */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp, String typeId) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		// The given type id is kept even if it differs from makeFindingTypeId for this category
		// and group.
		this.typeId = typeId;
	}

	/** Constructor for standalone findings. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
		this.typeId = determineTypeId();
	}

	/** Constructs the default type id from category and group name */
	private String determineTypeId() {
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/**
	 * Constructs the default type id from category and group name.
	 * 
	 * This method should be used to construct the type id always whenever it is
	 * needed to assure consistency.
	 */
	public static String makeFindingTypeId(String category, String group) {
		// For example, ("Naming", "Method names") gives "Naming/Method names". A category or group
		// containing "/" makes the id ambiguous, and a null part becomes the text "null".
		return category + TYPE_ID_SEPARATOR + group;
	}

	/** Copy constructor. */
	public IndexFinding(IndexFinding other) {
		super(other);
		// The type id is copied, not recomputed, so an explicitly given id survives the copy.
		analysisTimestamp = other.analysisTimestamp;
		typeId = other.typeId;
	}

	/**
	 * Returns the analysis timestamp or {@link #NO_TIMESTAMP} if this is a
	 * current-analysis-related finding.
	 */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the analysis timestamp */
	public void setAnalysisTimestamp(long timestamp) {
		// Setting NO_TIMESTAMP makes isRealTime return true again.
		analysisTimestamp = timestamp;
	}

	/** Returns a type id of this finding (unique when combining category and group). */
	public String getTypeId() {
		return typeId;
	}

	/**
	 * Returns true if the finding relates to a realtime (process) element.
	 */
	public boolean isRealTime() {
		return analysisTimestamp == NO_TIMESTAMP;
	}
}
