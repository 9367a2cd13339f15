package com.melnevo.service.resource.compare;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Location for front-end linking */
@ExportToJavaScript
public class DiffInputLocation {

	/** Uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Commit descriptor / normalized timestamp */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Line number. -1 indicates no line number has been set. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit) {
		this(uniformPath, commit, -1);
	}

	/** Constructor. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit, int lineNumber) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

}
