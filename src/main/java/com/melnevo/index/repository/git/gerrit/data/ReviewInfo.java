package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** The result of uploading a review to Gerrit: the applied votes by label. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReviewInfo {

	/** The applied votes by label name. */
	@JsonProperty("labels")
	public Map<String, Integer> labels;
}
