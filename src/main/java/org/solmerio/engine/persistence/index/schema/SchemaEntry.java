package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import java.util.Arrays;
import org.solmerio.engine.persistence.index.Index;

/**
 * The schema of one store of a storage system: the index class that accesses the store and the storage options of the
 * store. The index class is kept by name, so a stored schema can be read even if a class has been removed.
 */
@IndexValueClass
public class SchemaEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The fully qualified name of the index class. */
	private final String indexClassName;

	/** The storage options. */
	private final EnumSet<EStorageOption> storageOptions;

	/** Constructor. */
	public SchemaEntry(Class<? extends IStorageIndex> indexClass, Collection<EStorageOption> storageOptions) {
		this.indexClassName = indexClass.getName();
		this.storageOptions = EnumSet.noneOf(EStorageOption.class);
		this.storageOptions.addAll(storageOptions);
	}

	/** Returns the storage options of the store. */
	public Set<EStorageOption> getStorageOptions() {
		return CollectionUtils.asUnmodifiable(storageOptions);
	}

	/** Returns whether the store uses the given storage option. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	/**
	 * Returns whether the store keeps the history of its values, i.e. is branched ({@link EStorageOption#BRANCHED}) or
	 * historized on a single branch ({@link EStorageOption#HISTORIZED}). Such stores are accessed with a
	 * {@link org.solmerio.engine.persistence.store.hist.HistoryAccessOption}.
	 */
	public boolean isHistorized() {
		return usesOption(EStorageOption.BRANCHED) || usesOption(EStorageOption.HISTORIZED);
	}

	/** Loads the index class of the store. */
	public Class<?> createIndexClass() throws StorageException {
		try {
			return Class.forName(indexClassName);
		} catch (ClassNotFoundException e) {
			throw new StorageException("Index class " + indexClassName + " of the schema does not exist", e);
		}
	}

	/** Creates the entry for the given index class with the given storage options. */
	public SchemaEntry(Class<?> indexClass, EStorageOption... storageOptions) {
		this.indexClassName = indexClass.getName();
		this.storageOptions = EnumSet.noneOf(EStorageOption.class);
		this.storageOptions.addAll(Arrays.asList(storageOptions));
	}

	/**
	 * Creates the entry for the given index class with the storage options of its {@link Index} annotation (none if
	 * the class has no such annotation).
	 */
	public SchemaEntry(Class<?> indexClass) {
		this(indexClass, indexClass.isAnnotationPresent(Index.class) ? indexClass.getAnnotation(Index.class).options()
				: new EStorageOption[0]);
	}

	/** Creates the entry for the given index class with the storage options of its {@link Index} annotation. */
	public SchemaEntry(Class<?> indexClass, Index indexAnnotation) {
		this(indexClass, indexAnnotation.options());
	}

	/** Returns the fully qualified name of the index class. */
	public String getIndexClass() {
		return indexClassName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SchemaEntry)) {
			return false;
		}
		SchemaEntry other = (SchemaEntry) obj;
		return indexClassName.equals(other.indexClassName) && storageOptions.equals(other.storageOptions);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 31 * indexClassName.hashCode() + storageOptions.hashCode();
	}
}
