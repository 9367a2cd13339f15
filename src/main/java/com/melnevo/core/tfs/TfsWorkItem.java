package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper for JSON work item entities
 */
public class TfsWorkItem {

	/**
	 * Parent relation type name
	 */
	public static final String PARENT_RELATION_TYPE = "System.LinkTypes.Hierarchy-Reverse";

	/**
	 * Dummy time in millisecond that gets set if the field is missing
	 */
	public static final long MISSING_DATE_TIMESTAMP = 0;

	@JsonProperty("id")
	private String id;

	@JsonProperty("rev")
	private int revision;

	@JsonProperty("fields")
	private Map<String, String> fields;

	@JsonProperty("relations")
	@Nullable
	private List<Relation> relations;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return fields.get("System.Title");
	}

	public String getDescriptionOrStepsToReproduce() {
		String description = fields.get("System.Description");

		// Falls back to the repro steps only when the description is null or empty. If neither
		// field is present, the result is null.
		if (StringUtils.isEmpty(description) && fields.containsKey("Microsoft.VSTS.TCM.ReproSteps")) {
			description = fields.get("Microsoft.VSTS.TCM.ReproSteps");
		}
		return description;
	}

	public String getStatus() {
		return fields.get("System.State");
	}

	public String getAssignee() {
		return fields.get("System.AssignedTo");
	}

	public String getAuthor() {
		return fields.get("System.CreatedBy");
	}

	/** Returns the Created timestamp in millisecond unix epoch or
	 * {@value #MISSING_DATE_TIMESTAMP} if the field is missing. */
	public long getCreatedTimestamp() {
		String date = fields.get("System.CreatedDate");
		// A missing field gives 0, the epoch start, instead of throwing. Callers cannot tell that
		// apart from a real timestamp of 0.
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return TfsWorkItemUtils.convertDateTimeStringToTimestamp(date);
	}

	/** Returns the timestamp from when this work item was last updated in milliseconds. or
	 * {@value #MISSING_DATE_TIMESTAMP} if the field is missing.*/
	public long getUpdatedOnTimestamp() {
		String date = fields.get("System.ChangedDate");
		if (date == null) {
			return MISSING_DATE_TIMESTAMP;
		}
		return TfsWorkItemUtils.convertDateTimeStringToTimestamp(date);
	}

	public String getProjectName() {
		return fields.get("System.TeamProject");
	}

	public int getRevisionNumber() {
		return revision;
	}

	public String getParentId() {
		// Items fetched without relations have a null list, which means no parent.
		if (relations == null) {
			return null;
		}
		for (Relation relation : relations) {
			// Only the first parent-type relation is used. A relation with a null type throws
			// here.
			if (relation.type.equals(PARENT_RELATION_TYPE)) {
				// The parent id is the last path segment of the relation URL. For example,
				// ".../workItems/42" gives "42".
				return StringUtils.getLastPart(relation.url, "/");
			}
		}
		return null;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	/** Relation JSON entity */
	private static class Relation {

		@JsonProperty("rel")
		private String type;

		@JsonProperty("url")
		private String url;
	}

}
