package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Information on a Gerrit project. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfo {

	/** The URL-encoded name of the project. */
	@JsonProperty("id")
	public String id;

	/** The name of the project. */
	@JsonProperty("name")
	public String name;
}
