package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Information on a label (e.g. Code-Review) of a Gerrit change. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LabelInfo {

	/** Whether the label is optional. */
	@JsonProperty("optional")
	public boolean optional;

	/** The (summarized) value of the label. */
	@JsonProperty("value")
	public Integer value;

	/** The default value of the label. */
	@JsonProperty("default_value")
	public Integer defaultValue;
}
