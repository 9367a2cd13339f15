package com.melnevo.index.merge_request.comments.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * A {@link IReviewComment} for untested changes.
 */
public class TestGapReviewComment implements IReviewComment {

	private final AssessedTgaData.AssessedMethodData method;
	private final MelnevoCommitLinkProvider linkProvider;
	/**
	 * May be null; then every line lookup returns 1 instead of a real line.
	 */
	private final @Nullable TokenElementLineInfo methodLineInfo;
	private final MergeRequestIdentifier mergeRequestIdentifier;

	/** Prefix of the plain text comment. */
	public static final String TEST_GAP_COMMENT_START = "[Test Gap] ";

	private static final String TEST_GAP_COMMENT_END = "has not been tested.";

	private static final String TEST_GAP_MARKDOWN_COMMENT_START = "**[Test Gap]** ";

	/** Creates a new test gap comment. */
	public TestGapReviewComment(AssessedTgaData.AssessedMethodData method, ReviewCommentFactoryParameters parameters,
								@Nullable TokenElementLineInfo methodLineInfo,
								MergeRequestIdentifier mergeRequestIdentifier) {
		this.method = method;
		this.linkProvider = parameters.linkProvider();
		this.methodLineInfo = methodLineInfo;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	@Override
	public ETrafficLightColor getAssessment() {
		return ETrafficLightColor.YELLOW;
	}

	@Override
	public ElementLocation getLocation() {
		// The lines are computed from the same region offsets, so the lines and the offsets
		// describe the same region of the file.
		return new TextRegionLocation(method.getLocation().getUniformPath(), getStartOffset(), getEndOffset(),
				getStartLine(), getEndLine());
	}

	@Override
	public String getMarkdownText() {
		return TEST_GAP_MARKDOWN_COMMENT_START + getTestGapMessage() + " [(view in Melnevo)](" +
				getMelnevoCommitDetailUrl() + ")";
	}

	@Override
	public String getText() {
		// Plain text has no markup, so the message goes through the unescape step, and the link
		// follows a newline instead of using link syntax.
		return TEST_GAP_COMMENT_START +
				MarkupUtils.unescapeMarkdownRelevantSymbols(getTestGapMessage()) + "\n" +
				getMelnevoCommitDetailUrl();
	}

	@Override
	public String getMelnevoCommitDetailUrl() {
		// Built from the same path, offsets and merge request that locate the comment, so both
		// text forms point to the same detail view.
		return linkProvider
				.createMergeRequestTestGapDetailsLink(getLocation().getUniformPath(), getStartOffset(), getEndOffset(),
						mergeRequestIdentifier);
	}

	@Override
	public int getStartLine() {
		return getLineForOffset(getStartOffset());
	}

	private int getEndLine() {
		return getLineForOffset(getEndOffset());
	}

	private int getLineForOffset(int offset) {
		// if there is no line information available, assume first line for comment placement
		if (methodLineInfo == null) {
			return 1;
		}

		return methodLineInfo.getRawLineOffsetConverter().getLine(offset);
	}

	private int getStartOffset() {
		return method.getLocation().getRegion().getStart();
	}

	private int getEndOffset() {
		return method.getLocation().getRegion().getEnd();
	}

	@Override
	public String getCategory() {
		return "Test Gaps";
	}

	@Override
	public String getGroup() {
		// not used for now
		return "";
	}

	@Override
	public List<ElementLocation> getSecondaryLocations() {
		// not supported right now
		return Collections.emptyList();
	}

	/**
	 * UNTESTED_CHANGE gives "Changed method " and UNTESTED_ADDITION gives "Added method "; any
	 * other state keeps "Method ". For an added method named foo, the result is "Added method
	 * `foo` has not been tested."
	 */
	private String getTestGapMessage() {
		String text = "Method ";
		if (method.getTestGapState() == ETestGapState.UNTESTED_CHANGE) {
			text = "Changed method ";
		} else if (method.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
			text = "Added method ";
		}
		return text + "`" + method.getMethodName() + "` has not been tested.";
	}

	/** Returns the test gap state that was detected for the method of this comment. */
	public ETestGapState getTestGapState() {
		return method.getTestGapState();
	}

}
