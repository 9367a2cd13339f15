package com.melnevo.index.parse_log;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index that stores log messages of the scanner and parser.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ParseLogIndex extends SerializationBasedValueIndexBase<DetailedParseLogEntry> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "parse-log";

	/** Separator for key creation. */
	public static final String KEY_SEPARATOR = ";#;";

	/** Constructor. */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Returns true, if there are any parsing logs saved in the index. */
	public boolean hasEntries() throws StorageException {
		// True as soon as the store holds at least one key of any entry.
		return !StorageUtils.listKeys(store).isEmpty();
	}

	/** Persists a parse log entry. */
	public void persistLogEntry(DetailedParseLogEntry entry) throws StorageException {
		setValue(makeKey(entry), entry);
	}

	/** Generates a key for the given {@link DetailedParseLogEntry}. */
	private static String makeKey(DetailedParseLogEntry entry) {
		// The key joins path, line and commit with ';#;', for example 'src/A.java;#;12;#;'
		// followed by the commit string. A second entry for the same path, line and commit
		// overwrites the first, so only one message per place and commit is kept.
		return entry.getUniformPath() + KEY_SEPARATOR + entry.getLineNumber() + KEY_SEPARATOR
				+ entry.getCommit().toString();
	}

	/** Returns logs for all files. */
	public List<DetailedParseLogEntry> getAllParseLogEntries() throws StorageException {
		// Drops the keys and returns only the stored entries.
		return getAllEntries().extractSecondList();
	}

}
