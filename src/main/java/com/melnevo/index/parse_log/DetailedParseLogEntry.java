package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Parse log entry at a certain commit on a certain place (file and line number).
 */
public class DetailedParseLogEntry extends ParseLogIndexEntry implements Comparable<DetailedParseLogEntry> {

	/**
	 * SUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * How to compare {@link DetailedParseLogEntry} instances
	 */
	private static final Comparator<DetailedParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(DetailedParseLogEntry::getCommit).thenComparing(DetailedParseLogEntry::getUniformPath)
			.thenComparing(DetailedParseLogEntry::getLineNumber);

	/** The uniform path of the file this entry is about. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The commit at which this entry happened. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The line number in the file this entry is about. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	public DetailedParseLogEntry(String uniformPath, CommitDescriptor commit, int lineNumber, String message) {
		super(message);
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	/** Gets the uniform path of the file this entry is about. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Gets the commit at which this entry happened. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Gets the line number in the file this entry is about. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(DetailedParseLogEntry entry) {
		// Orders by commit, then uniform path, then line number. A null commit or path throws
		// NullPointerException, because natural ordering is used without null handling. The
		// message is ignored, so entries that differ only in message compare as 0.
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}
}
