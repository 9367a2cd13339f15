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
 * Utilty methods for opening {@link IGlobalIndex indices}.
 *
 */
public class IndexUtils {

	/** The name of the partition containing global indices of each storage. */
	public static final String GLOBAL_PARTITION = "__global__";

	/** Opens the global partition of the storage including the schema */
	public static SchemaAwareStorageSystem getGlobalPartition(
			IStorageSystemProvider storage) throws StorageException {
		IStorageSystem globalStorageSystem = storage
				.openStorageSystem(GLOBAL_PARTITION);
		return new SchemaAwareStorageSystem(globalStorageSystem);
	}

	/** Opens the {@link ServerOptionIndex} for the storage. */
	public static ServerOptionIndex openServerOptionIndex(
			SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		// Global indices are opened with a null name, the same way as in openGlobalIndex below.
		return (ServerOptionIndex) globalStorageSystem
				.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Opens the {@link ExternalCredentialsIndex} for the storage. */
	public static ExternalCredentialsIndex openExternalCredentialsIndex(
			SchemaAwareStorageSystem globalStorageSystem)
					throws StorageException {
		return (ExternalCredentialsIndex) globalStorageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
	}

	/** Opens the {@link TokenElementIndex} for the storage. */
	public static TokenElementIndex openTokenElementIndex(
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyOption) throws StorageException {
		// The token element index lives under the fixed name "content" and uses the caller's
		// history access.
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyOption);
	}

	/** Opens the {@link RepositoryLogFileIndex} for the storage. */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(
			SchemaAwareStorageSystem projectStorageSystem)
					throws StorageException {
		return projectStorageSystem
				.openProjectIndex(RepositoryLogFileIndex.class, null);
	}

	/** Factory method for global indices */
	@SuppressWarnings("unchecked")
	public static <T extends IGlobalIndex> T openGlobalIndex(
			IStorageSystemProvider storageSystemProvider,
			Class<T> indexClass) throws StorageException {
		return (T) getGlobalPartition(storageSystemProvider).openGlobalIndex(indexClass, null);
	}

	/** Opens {@link ProjectIndex} for the given storage */
	public static ProjectIndex openProjectIndex(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return openGlobalIndex(storageSystemProvider, ProjectIndex.class);
	}

	/** Opens {@link AnalysisProfileIndex} for the given storage */
	public static AnalysisProfileIndex openAnalysisProfileIndex(IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return openGlobalIndex(storageSystemProvider, AnalysisProfileIndex.class);
	}

	/**
	 * Opens a storage system for the given project provided by IStorageSystem
	 * provider.
	 */
	public static SchemaAwareStorageSystem openProjectStorageSystem(
			IStorageSystemProvider storageSystemProvider, String project)
					throws StorageException {
		try {
			IStorageSystem storageSystem = storageSystemProvider
					.openStorageSystem(project);
			return new SchemaAwareStorageSystem(storageSystem);
		} catch (SchemaNotFoundException e) {
			// Rethrows with the project name, because a missing schema usually means a misspelled
			// or unknown project.
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + project
							+ "'." + "Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException(
					"Error creating storage system for project '" + project
							+ "'",
					e);
		}
	}

	/**
	 * Opens a storage system for the given project provided by IStorageSystem
	 * provider.
	 */
	public static CommitResolvingStorageSystem openProjectStorageSystem(
			IStorageSystemProvider storageSystemProvider, String project,
			CommitResolver commitResolver, boolean enableReadTransactionCaching)
					throws StorageException {
		// Opening the storage system happens outside the try, so failures here are thrown without
		// the project-name wrapping.
		IStorageSystem storageSystem = storageSystemProvider
				.openStorageSystem(project);
		// The caching wrapper goes around the raw storage system before commit resolution is
		// layered on top, and the same flag is passed on.
		if (enableReadTransactionCaching) {
			storageSystem = new ReadCachingStorageSystem(storageSystem);
		}

		try {
			return new CommitResolvingStorageSystem(storageSystem, commitResolver,
					enableReadTransactionCaching);
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + project
							+ "'." + "Probably, the name of the project was misspelled or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException(
					"Error creating storage system for project '" + project
							+ "'",
					e);
		}
	}

	/**
	 * Opens the performance index for a project. Note: the global
	 * {@link GlobalPerformanceIndex} is indexed with the special project name
	 * "##maintenance##".
	 */
	public static PerformanceIndexBase openPerformanceIndex(String project,
			IStorageSystemProvider storageSystemProvider)
					throws StorageException {
		// "##maintenance##" is not a real project; it selects the global performance index instead
		// of a project partition.
		if ("##maintenance##".equals(project)) {
			return openGlobalIndex(storageSystemProvider, GlobalPerformanceIndex.class);
		}
		return IndexUtils.openProjectStorageSystem(storageSystemProvider, project)
				.openProjectIndex(ProjectPerformanceIndex.class, null);
	}

	/** Prefix all values in the given collection with a specified prefix. */
	public static List<String> prefixAll(Collection<String> namespaces,
			String prefix) {
		List<String> prefixedNamespaces = new ArrayList<>();
		for (String namespace : namespaces) {
			// The result keeps the input's iteration order, and an empty collection gives an empty
			// list.
			prefixedNamespaces.add(prefix + namespace);
		}
		return prefixedNamespaces;
	}

	/**
	 * Returns the global storage system from the provider and ensures that the
	 * schema (for index version) is stored correctly.
	 */
	public static SchemaAwareStorageSystem getGlobalStorageSystemFromProvider(
			IStorageSystemProvider provider) throws StorageException {
		// Unlike getGlobalPartition, this writes the current global schema into the partition
		// before wrapping it, so the stored index version matches the code.
		IndexSchema schema = GlobalSchemaRegistry.getInstance().getSchema();
		IStorageSystem storageSystem = provider
				.openStorageSystem(GLOBAL_PARTITION);
		schema.save(storageSystem);
		return new SchemaAwareStorageSystem(storageSystem);
	}

	/**
	 * Creates the correct read history access option based on the given commit
	 * descriptor.
	 */
	public static HistoryAccessOption createReadHistoryAccessOption(
			CommitDescriptor commit) {
		// Head commits read the latest state of the branch; any other commit reads the branch as
		// of its timestamp.
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}

		return HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
	}

	/** Ensure argument is not empty */
	public static <T extends IndexBase> T[] ensureNotEmpty(T[] indexArray,
			Supplier<T> indexSupplier) {
		// An empty array is replaced with a one-element array holding a newly supplied index; a
		// non-empty array is returned unchanged.
		if (indexArray.length == 0) {
			T newIndex = indexSupplier.get();
			@SuppressWarnings("unchecked")
			T[] array = (T[]) Array.newInstance(newIndex.getClass(), 1);
			array[0] = newIndex;
			return array;
		}
		return indexArray;
	}

}
