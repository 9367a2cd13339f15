package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A parse log entry with more details than {@link ParseLogIndexEntry}. This is one object per log entry and includes
 * information about the affected commit.
 */
@ExportToJavaScript
public class DetailedParseLogEntry extends ParseLogIndexEntry implements Comparable<DetailedParseLogEntry> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;
	/**
	 * Orders by commit, then path, then line number, which groups the entries of a commit by file
	 * and position. A null commit or path throws NullPointerException.
	 */
	private static final Comparator<DetailedParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(DetailedParseLogEntry::getCommit)
			.thenComparing(DetailedParseLogEntry::getUniformPath)
			.thenComparing(DetailedParseLogEntry::getLineNumber);

	/** The path for this element. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The commit when this element was last modified. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The line number associated with the message. */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	public DetailedParseLogEntry(String uniformPath, CommitDescriptor commit, int lineNumber, String message) {
		super(message);
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Entries that differ only in message compare as 0, so a sorted set keeps just one of them.
	 */
	@Override
	public int compareTo(DetailedParseLogEntry entry) {
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}
}
