package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records all methods that have been executed at least once, with the timestamp of their latest execution. Methods
 * are identified by the uniform path of their file and the hash of their content (see
 * {@link #makeMethodEntryKey(String, MethodInfo)}), not by their region, so that the index of one project can be used
 * to annotate the methods of another project analyzing the same code with execution information (cross-annotation).
 */
@Index(name = ExecutedMethodIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExecutedMethodIndex extends LongIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "executed-methods";

	/** Separates the uniform path and the content hash in the keys. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Constructor. */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the entry for the method in the file with the given uniform path. */
	public static String makeMethodEntryKey(String uniformPath, MethodInfo methodInfo) {
		return uniformPath + KEY_SEPARATOR + methodInfo.getContentHash();
	}

	/** Records the given methods as executed at the given commit. */
	public void addExecutedMethods(CommitDescriptor commit, List<AssociatedMethodInfo> executedMethods)
			throws StorageException {
		PairList<String, Long> entries = new PairList<>(executedMethods.size());
		for (AssociatedMethodInfo method : executedMethods) {
			entries.add(makeMethodEntryKey(method.getUniformPath(), method), commit.getTimestamp());
		}
		setValues(entries);
	}

	/**
	 * Returns whether the given method, or one of the methods whose keys it carries as cross-annotation keys, has been
	 * executed.
	 */
	public boolean isMethodExecuted(AssociatedMethodInfo method) throws StorageException {
		List<String> keys = new ArrayList<>(method.getCrossAnnotationKeys());
		keys.add(makeMethodEntryKey(method.getUniformPath(), method));
		return !getContainedKeys(keys).isEmpty();
	}
}
