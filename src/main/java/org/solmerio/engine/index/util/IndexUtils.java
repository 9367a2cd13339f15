package org.solmerio.engine.index.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;

/**
 * Utility methods for opening indexes.
 */
public class IndexUtils {

	/** Partition name used for global data */
	public static final String GLOBAL_PARTITION = "__global__";

	/**
	 * Returns a schema aware storage system for the global partition.
	 */
	public static SchemaAwareStorageSystem getGlobalPartition(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		// Unlike getGlobalStorageSystemFromProvider, this does not save the global schema first.
		return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(GLOBAL_PARTITION));
	}

	/**
	 * Opens the {@link ServerOptionIndex} from the provided
	 * <code>storageSystem</code>*/
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}
	
	/**
	 * Opens the {@link ExternalCredentialsIndex} from the
	 * provided <code>storageSystem</code>
	 */
	public static ExternalCredentialsIndex openExternalCredentialsIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
	}

	/**
	 * Opens the {@link TokenElementIndex} from the provided
	 * <code>storageSystem</code>*/
	public static TokenElementIndex openTokenElementIndex(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// This opens only the token element index named "content". Token element indexes stored
		// under other names need their own open call.
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}

	/**
	 * Opens the {@link RepositoryLogFileIndex} from the provided
	 * <code>storageSystem</code>*/
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
	}

	/**
	 * Opens and returns an instance of the specified global index class from
	 * the specified {@link IStorageSystemProvider}
	 * storage pool.
	 */
	public static <T extends IGlobalIndex> T openGlobalIndex(IStorageSystemProvider storageSystemProvider,
			Class<T> indexClass) throws StorageException {
		return getGlobalPartition(storageSystemProvider).openGlobalIndex(indexClass, null);
	}

	/**
	 * Returns the {@link ProjectIndex} from the specified
	 * {@link IStorageSystemProvider} storage pool.
	 */
	public static ProjectIndex openProjectIndex(IStorageSystemProvider storageSystemProvider) throws StorageException {
		return openGlobalIndex(storageSystemProvider, ProjectIndex.class);
	}

	/**
	 * Returns the {@link AnalysisProfileIndex} from
	 * the specified {@link IStorageSystemProvider}
	 * storage pool.
	 */
	public static AnalysisProfileIndex openAnalysisProfileIndex(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return openGlobalIndex(storageSystemProvider, AnalysisProfileIndex.class);
	}

	/**
	 * Returns a {@link SchemaAwareStorageSystem}
	 * for the specified project from the supplied
	 * {@link IStorageSystemProvider}.
	 * 
	 * @throws SchemaNotFoundException
	 *             If no such schema can be found, i.e. the project does not
	 *             exist.
	 */
	public static SchemaAwareStorageSystem openProjectStorageSystem(IStorageSystemProvider storageSystemProvider,
			String projectName) throws StorageException {

		// The SchemaNotFoundException clause comes before the StorageException clause, so a
		// missing project keeps its specific type. Otherwise it would be rewrapped as a generic
		// StorageException.
		try {
			return new SchemaAwareStorageSystem(storageSystemProvider.openStorageSystem(projectName));
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectName
					+ "'. Probably, the name of the project was misspelled or the project does not exist.", e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage system for project '" + projectName + "'", e);
		}
	}

	/**
	 * Returns a {@link CommitResolvingStorageSystem} for the specified project
	 * from the supplied {@link IStorageSystemProvider}. The
	 * provided {@link CommitResolver} is used for resolving the
	 * {@link CommitDescriptor} within the created {@link CommitResolvingStorageSystem}.
	 * If <code>readCaching</code> is set to true, a
	 * {@link ReadCachingStorageSystem} will be wrapped around.
	 * 
	 * @throws SchemaNotFoundException
	 *             If no such schema can be found, i.e. the project does not
	 *             exist.
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(IStorageSystemProvider storageSystemProvider,
			String projectName, CommitResolver commitResolver, boolean readCaching) throws StorageException {

		// In this overload, opening the storage system is outside the try. Its failures therefore
		// propagate without the project name in the message.
		IStorageSystem storageSystem = storageSystemProvider.openStorageSystem(projectName);

		if (readCaching) {
			// When caching is requested, the caching wrapper goes innermost. The same flag is also
			// passed to CommitResolvingStorageSystem.
			storageSystem = new ReadCachingStorageSystem(storageSystem, Long.MAX_VALUE);
		}

		try {
			CommitResolvingStorageSystem projectStorageSystem = new CommitResolvingStorageSystem(storageSystem,
					commitResolver, readCaching);
			// The schema is read here, so that a project without one fails now, as documented above.
			projectStorageSystem.getSchema();
			return projectStorageSystem;
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectName
					+ "'. Probably, the name of the project was misspelled or the project does not exist.", e);
		} catch (StorageException e) {
			throw new StorageException("Error creating storage system for project '" + projectName + "'", e);
		}
	}

	/**
	 * Opens and returns the {@link PerformanceIndexBase} for the specified
	 * <code>project</code> from the specified {@link IStorageSystemProvider}
	 * storage pool.
	 */
	public static PerformanceIndexBase openPerformanceIndex(String project,
			IStorageSystemProvider storageSystemProvider) throws StorageException {

		// This reserved name selects the global performance index instead of a project storage
		// system.
		if ("##maintenance##".equals(project)) {
			return openGlobalIndex(storageSystemProvider, GlobalPerformanceIndex.class);
		} else {
			return openProjectStorageSystem(storageSystemProvider, project)
					.openProjectIndex(ProjectPerformanceIndex.class, null);
		}

	}

	/**
	 * Applies a prefix to all values in a list
	 */
	public static List<String> prefixAll(Collection<String> keys, String prefix) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			// The prefix is concatenated in front of each key, keeping iteration order. For
			// example, keys ["a", "b"] with prefix "x/" give ["x/a", "x/b"]. Empty input gives an
			// empty list.
			result.add(prefix + key);
		}
		return result;
	}

	/**
	 * Returns a schema aware storage system for the global area, i.e. a
	 * partition <code>__global__</code>, after saving the global schema to it.
	 */
	public static SchemaAwareStorageSystem getGlobalStorageSystemFromProvider(IStorageSystemProvider provider)
			throws StorageException {

		IndexSchema schema = GlobalSchemaRegistry.getInstance().getSchema();
		IStorageSystem storageSystem = provider.openStorageSystem(GLOBAL_PARTITION);

		// The global schema is written to the partition on every call, before the storage system
		// is wrapped.
		schema.save(storageSystem);

		return new SchemaAwareStorageSystem(storageSystem);
	}

	/**
	 * Creates a {@link HistoryAccessOption} that can be used to read history
	 * references for the supplied <code>commit</code>, either reading its head
	 * commit or the commit with the specific timestamp.
	 */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		// A head commit reads the current head of its branch, and its timestamp is ignored.
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}
	
	/**
	 * Returns the input <code>indexArray</code> if it is not empty, and a newly created
	 * index array otherwise. The newly created array contains exactly one
	 * index as created by the provided <code>indexSupplier</code> in
	 * position 0.
	 *
	 * @param <T> Type of the index
	 * @param indexArray Array to check
	 * @param indexSupplier Provides a new value if {@code indexArray} is empty.
	 * @return the provided array if it is not empty, otherwise a newly created array that is not empty
	 */
	public static <T extends IndexBase> T[] ensureNotEmpty(T[] indexArray, Supplier<T> indexSupplier) {
		// A non-empty array is returned as the same instance, and the supplier is not called.
		if (indexArray.length != 0) {
			return indexArray;
		}
		T newIndex = indexSupplier.get();
		// The array's component type is the runtime class of the supplied index, not T. Storing a
		// different subtype into it later throws ArrayStoreException.
		@SuppressWarnings("unchecked")
		T[] array = (T[]) Array.newInstance(newIndex.getClass(), 1);
		array[0] = newIndex;
		return array;
	}
}
