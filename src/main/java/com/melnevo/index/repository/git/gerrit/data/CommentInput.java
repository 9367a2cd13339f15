package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Comment input objects are used to specify comments for REST queries.
 */
public class CommentInput {

	private static final String PATH_PROPERTY = "path";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String RANGE_PROPERTY = "range";
	private static final String UNRESOLVED_PROPERTY = "unresolved";

	/** The path to the file */
	@JsonProperty(PATH_PROPERTY)
	private final String path;

	/** The comment message */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/** The range of the comment */
	@JsonProperty(RANGE_PROPERTY)
	private final CommentRange range;

	/** Whether the comment is an unresolved comment */
	@JsonProperty(UNRESOLVED_PROPERTY)
	private final boolean unresolved;

	/** Creates a comment input. Use this constructor to deserialize objects */
	@JsonCreator
	public CommentInput(@JsonProperty(PATH_PROPERTY) String path, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(RANGE_PROPERTY) CommentRange range, @JsonProperty(UNRESOLVED_PROPERTY) boolean unresolved) {
		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/** Creates a comment input from a finding */
	public CommentInput(TrackedFinding finding, String findingsDetailLink, CommitDescriptor commitToBeVotedOn) {
		// Comments built from findings are always marked unresolved.
		this(finding.getLocation().getUniformPath(), createMessage(finding, findingsDetailLink, commitToBeVotedOn),
				createCommentRange(finding), true);
	}

	/** Creates a range in the line of the given finding */
	public static CommentRange createCommentRange(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		// Only text region locations carry a line; every other location type is anchored to line
		// 1.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textLocation = (TextRegionLocation) location;
			// Uses the raw start line rather than any adjusted line number.
			return new CommentRange(textLocation.getRawStartLine());
		}
		return new CommentRange(1);
	}

	/** Creates a proper comment message describing the finding */
	private static String createMessage(TrackedFinding finding, String findingsDetailLink,
			CommitDescriptor commitToBeVotedOn) {
		StringBuilder sb = new StringBuilder();
		// The NEW marker is added only when the finding was born in the very commit being voted
		// on; a null commit never gets it.
		if (commitToBeVotedOn != null && commitToBeVotedOn.equals(finding.getBirthCommit())) {
			sb.append("[NEW] ");
		}

		switch (finding.getAssessment()) {
		case YELLOW:
			// Yellow and red findings get a leading symbol; other assessments get none, so their
			// message starts with the separating space.
			sb.appendCodePoint(0x26A0);
			break;
		case RED:
			sb.appendCodePoint(0x26D4);
			break;
		default:
			break;

		}
		// Adding a space between the symbol and the text
		sb.append(" ");
		sb.append(finding.getMessage());
		sb.append("\n");
		// The link goes on its own line below the finding message.
		sb.append(findingsDetailLink);
		return sb.toString();
	}

	/** Returns the path associated with this comment */
	public String getPath() {
		return path;
	}

}
