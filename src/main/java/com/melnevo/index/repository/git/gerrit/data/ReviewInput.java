package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.gerrit.EGerritReviewVote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Review input objects are used to specify a review for a patchset.
 */
public class ReviewInput {
	private static final String MESSAGE_PROPERTY = "message";

	private static final String COMMENTS_PROPERTY = "comments";

	private static final String MESSAGE_PREFIX = "Melnevo Review\n\n";

	/** The tag to be set on the review */
	@JsonProperty("tag")
	@SuppressWarnings("unused")
	private final String tag = "melnevo";

	/** A message associated with this review input */
	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	/**
	 * Key-Value map mapping label names to label votes.
	 */
	@JsonProperty("labels")
	private final Map<String, String> labels = new HashMap<>();

	/** Multimap mapping paths to comment inputs for specific review comments */
	@JsonProperty(COMMENTS_PROPERTY)
	private final Map<String, List<CommentInput>> comments;

	/** Constructor for patchset reviews. Use for deserialization */
	@JsonCreator
	public ReviewInput(@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(COMMENTS_PROPERTY) Map<String, List<CommentInput>> comments) {
		// The labels map starts empty here and is never filled from JSON input.
		this.message = message;
		this.comments = comments;
	}

	/** Constructor for patchset reviews */
	public ReviewInput(String reviewLabel, EGerritReviewVote reviewVote, CommentInput comment, String message) {
		this(reviewLabel, reviewVote, Collections.singleton(comment), message);
	}

	/** Constructor for patchset reviews */
	public ReviewInput(String reviewLabel, EGerritReviewVote reviewVote, Collection<CommentInput> comments,
			String message) {
		// Only one label is set per review; the vote is sent as its label string.
		labels.put(reviewLabel, reviewVote.getLabel());
		this.message = message;
		// Comments are grouped by file path. Each first entry is an immutable singleton list, and
		// the merge function copies into a new list instead of appending, so files with several
		// comments keep all of them in stream order.
		this.comments = comments.stream()
				.collect(Collectors.toMap(CommentInput::getPath, Collections::singletonList,
						(comments1, comments2) -> {
							List<CommentInput> result = new ArrayList<>();
							result.addAll(comments1);
							result.addAll(comments2);
							return result;
						}));
	}

	/** Returns whether this review input defines any comments */
	public boolean hasComments() {
		// Fails on null if the deserializing constructor was given no comments map.
		return !comments.isEmpty();
	}

}
