package com.melnevo.index.external.tools;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/** Base class for upload minimizers for different upload types. */
public abstract class ExternalUploadMinimizerBase extends BackupModifierToolBase {

	/** Groups the commits of the store by branch, minimizes the store and writes the result to the zip stream. */
	@Override
	protected void processStore(InMemoryStore store, ZipOutputStream zos) throws StorageException, IOException {
		// Both sides are wrapped the same way, so the minimizer reads and writes compressed values
		// just as the stored backup holds them.
		CompressingStore compressedInputStore = new CompressingStore(store);

		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(compressedInputStore);
		// Each branch list keeps the order returned by extraction.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = commits.stream()
				.collect(Collectors.groupingBy(commit -> commit.getBranchName()));

		InMemoryStore outputStore = new InMemoryStore();
		CompressingStore compressedOutputStore = new CompressingStore(outputStore);

		minimizeStore(compressedInputStore, compressedOutputStore, commitsByBranch);
		// The raw store is written, not the wrapper, so the output holds the compressed form.
		writeOutputStore(zos, outputStore);
	}

	/**
	 * Actually does the work, i.e. converts the input data into output data.
	 *
	 * @param inputStore
	 *            the compressed store for reading the data.
	 * @param outputStore
	 *            the compressed store for writing the data. This is empty at first.
	 * @param commitsByBranch
	 *            Contains a list of commits per branch.
	 */
	protected abstract void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException;

}
