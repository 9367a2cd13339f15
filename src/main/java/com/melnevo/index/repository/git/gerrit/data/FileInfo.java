package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Information on a file changed in a revision of a Gerrit change. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {

	/** The status of the file ("A" added, "D" deleted, "R" renamed, ...; null if modified). */
	@JsonProperty("status")
	public String status;

	/** The old path of a renamed or copied file. */
	@JsonProperty("old_path")
	public String oldPath;

	/** Whether the file is binary. */
	@JsonProperty("binary")
	public boolean binary;
}
