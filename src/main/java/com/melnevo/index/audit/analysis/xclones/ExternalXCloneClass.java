package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A clone class found by the external cross-project ("X") clone detection: a group of similar code fragments, possibly
 * in files of other projects than the analyzed one. Stored in the {@link ExternalXCloneIndex} under its ID.
 */
public class ExternalXCloneClass implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The ID of the clone class, unique within one detection result. */
	@JsonProperty("id")
	private final int id;

	/** The fragments of the clone class. */
	@JsonProperty("clones")
	private final List<ExternalXClone> clones;

	/** Constructor. */
	@JsonCreator
	public ExternalXCloneClass(@JsonProperty("id") int id, @JsonProperty("clones") List<ExternalXClone> clones) {
		this.id = id;
		this.clones = new ArrayList<>(clones);
	}

	/** Returns the ID of the clone class. */
	public int getId() {
		return id;
	}

	/** Returns the fragments of the clone class. */
	public List<ExternalXClone> getClones() {
		return clones;
	}

	/** One fragment of a clone class: a line region of a file in a project. */
	public static class ExternalXClone implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The project of the file. */
		@JsonProperty("project")
		private final String project;

		/** The uniform path of the file. */
		@JsonProperty("uniformPath")
		private final String uniformPath;

		/** The first line of the fragment (1-based). */
		@JsonProperty("startLine")
		private final int startLine;

		/** The last line of the fragment (1-based, inclusive). */
		@JsonProperty("endLine")
		private final int endLine;

		/** Constructor. */
		@JsonCreator
		public ExternalXClone(@JsonProperty("project") String project, @JsonProperty("uniformPath") String uniformPath,
				@JsonProperty("startLine") int startLine, @JsonProperty("endLine") int endLine) {
			this.project = project;
			this.uniformPath = uniformPath;
			this.startLine = startLine;
			this.endLine = endLine;
		}

		/** Returns the project of the file. */
		public String getProject() {
			return project;
		}

		/** Returns the uniform path of the file. */
		public String getUniformPath() {
			return uniformPath;
		}

		/** Returns the first line of the fragment. */
		public int getStartLine() {
			return startLine;
		}

		/** Returns the last line of the fragment. */
		public int getEndLine() {
			return endLine;
		}
	}
}
