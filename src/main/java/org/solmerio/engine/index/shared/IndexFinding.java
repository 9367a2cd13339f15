package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An abstraction of a finding for index purposes. It is a subclass of {@link DetachedFinding}, extended by volatile
 * properties for index purposes.
 */
@IndexValueClass(containedInBackup = true)
public class IndexFinding extends DetachedFinding {

	/** Needed for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * A {@link Comparator} for {@link IndexFinding}s, which provides a stable order and is unique if no two findings
	 * exist on the same line with the same text.
	 */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing(IndexFinding::getLocationString).thenComparing(IndexFinding::getTypeId)
			.thenComparing(IndexFinding::getMessage);

	/** The constant for indicating the absence of the timestamp. */
	public static final long NO_TIMESTAMP = -1;

	/** The separator between category name and group name which forms the typeId. */
	public static final String TYPE_ID_SEPARATOR = "/";

	/* @formatter:off */
	/** The property {@link #analysisTimestamp}. */
	@JsonProperty("analysisTimestamp")
	private long analysisTimestamp = IndexFinding.NO_TIMESTAMP;

	/** The property {@link #typeId}. */
	@JsonProperty("typeId")
	private final String typeId;
	/* @formatter:on */

	/**
	 * Creates a new instance of {@link IndexFinding} with the provided timestamp.
	 */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		// Derived as category + "/" + group, e.g. category "Structure" and group "Long Methods"
		// give "Structure/Long Methods".
		this.typeId = determineTypeId();
	}

	/**
	 * Creates a new instance of {@link IndexFinding} with the provided timestamp and typeId.
	 */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp, String typeId) {
		super(finding);
		this.analysisTimestamp = analysisTimestamp;
		// The given typeId is stored without checking it against the category and group names.
		this.typeId = typeId;
	}

	/**
	 * Creates a new instance of {@link IndexFinding} marked as real-time. The analysis timestamp is initially set to
	 * {@code -1}.
	 */
	public static IndexFinding asRealtimeFinding(DetachedFinding finding) {
		// NO_TIMESTAMP (-1) makes isRealTime true until setAnalysisTimestamp stores another value.
		return new IndexFinding(finding, NO_TIMESTAMP);
	}

	/**
	 * Creates a {@link IndexFinding} instance.
	 */
	@JsonCreator
	public IndexFinding(@JsonProperty("groupName") String groupName,
			@JsonProperty("categoryName") String categoryName,
			@JsonProperty("message") String message,
			@JsonProperty("location") ElementLocation location) {
		super(groupName, categoryName, message, location);
		// This constructor sets no timestamp, so analysisTimestamp keeps its initial NO_TIMESTAMP.
		this.typeId = determineTypeId();
	}

	/**
	 * Determines the typeId from the category and group name of this finding.
	 */
	private String determineTypeId() {
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/** Creates a typeId for the provided category and group, without the need to create a {@link IndexFinding}. */
	public static String makeFindingTypeId(String category, String group) {
		// The separator is not escaped, so a category or group containing "/" cannot be split back
		// into its parts.
		return category + TYPE_ID_SEPARATOR + group;
	}

	/**
	 * Copy constructor.
	 */
	public IndexFinding(IndexFinding other) {
		super(other);
		analysisTimestamp = other.analysisTimestamp;
		// The typeId is copied rather than recomputed, so one given explicitly survives copying.
		typeId = other.typeId;
	}

	/** Retrieves the analysis timestamp. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp;
	}

	/** Sets the analysis timestamp. */
	public void setAnalysisTimestamp(long timestamp) {
		analysisTimestamp = timestamp;
	}

	/** Retrieves the typeId. */
	public String getTypeId() {
		return typeId;
	}

	/**
	 * Returns {@code true} if this finding is a real-time finding, which means it has no analysis timestamp.
	 */
	public boolean isRealTime() {
		// Only exactly -1 counts as real-time; 0 or other negative timestamps do not.
		return analysisTimestamp == NO_TIMESTAMP;
	}

}
