/*
 * Stores each commit's architecture upload info through the base class and, next to it, the set of
 * architecture paths that exist after that commit. setCommitInfo merges the previous set with the
 * upload's added paths and removes its deleted ones, and getAllArchitecturePaths reads that set
 * back, which the persister uses at a parent commit to tell edits from additions.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Contains uploaded external architectures for a commit. */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ExternalArchitectureUploadIndex extends ExternalUploadIndexBase<ArchitectureUploadInfo> {

	/** The name of the index in the store. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	private static final String ARCHITECTURES_PATH_KEY = "#-#architectures#-#";

	/** Constructor */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	@Override
	public void setCommitInfo(ArchitectureUploadInfo architectureUploadInfo) throws StorageException {
		super.setCommitInfo(architectureUploadInfo);

		// Starts from the paths that existed before this upload; adds come before removes, so a
		// path both uploaded and deleted in one upload ends up absent. Example: {a, b} plus {c}
		// minus {a} gives {b, c}.
		Set<String> newExistingArchitectures = new HashSet<String>(getAllArchitecturePaths());
		newExistingArchitectures.addAll(architectureUploadInfo.getUniformPaths());
		newExistingArchitectures.removeAll(architectureUploadInfo.getDeletedArchitectures());
		store.putWithString(ARCHITECTURES_PATH_KEY, StorageUtils.serialize(new ArrayList<>(newExistingArchitectures)));
	}

	/** Returns all paths to existing architectures as uniform paths */
	public List<String> getAllArchitecturePaths() throws StorageException {
		ArrayList<String> paths = StorageUtils.deserializeStringList(store.getWithString(ARCHITECTURES_PATH_KEY));
		return CollectionUtils.emptyIfNull(paths);
	}
}
