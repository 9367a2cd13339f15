package org.solmerio.engine.index.configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Registry where all global indices are added at JVM startup. Call
 * {@link #getSchema()} to obtain a complete {@link IndexSchema} for the global
 * index.
 */
public class GlobalSchemaRegistry {

	/** Singleton instance. */
	private static GlobalSchemaRegistry instance = null;

	/** All registered indices, mapped by name. */
	private final Map<String, SchemaEntry> entries = new HashMap<>();

	/** Private constructor (use {@link #getInstance()}). */
	private GlobalSchemaRegistry() {
		// registration of default indices
		registerIndex("_meta", MetaIndex.class);
	}

	/** Returns the singleton instance. */
	public static synchronized GlobalSchemaRegistry getInstance() {
		if (instance == null) {
			instance = new GlobalSchemaRegistry();
		}
		return instance;
	}

	/** Adds a global index. */
	public synchronized void registerIndex(String name,
			Class<? extends IndexBase> indexClass, EStorageOption... options) {
		// Names must be unique; a second registration under the same name fails instead of
		// replacing the first.
		CCSMAssert.isFalse(entries.containsKey(name),
				"Duplicate entry of name " + name);

		entries.put(name, new SchemaEntry(indexClass, options));
	}

	/**
	 * Adds the given global indices under the name and options of their {@link Index} annotation. An index class
	 * already registered under its name is skipped, so several bundles may register the same indices.
	 */
	public synchronized void registerGlobalIndices(Collection<Class<? extends IGlobalIndex>> indexClasses) {
		for (Class<? extends IGlobalIndex> indexClass : indexClasses) {
			Index annotation = indexClass.getAnnotation(Index.class);
			CCSMAssert.isNotNull(annotation, "Index class without Index annotation: " + indexClass);
			SchemaEntry entry = new SchemaEntry(indexClass, annotation);
			SchemaEntry existing = entries.get(annotation.name());
			if (existing != null) {
				CCSMAssert.isTrue(existing.getIndexClass().equals(entry.getIndexClass()),
						"Duplicate entry of name " + annotation.name());
				continue;
			}
			entries.put(annotation.name(), entry);
		}
	}

	/** Creates the resulting schema. */
	public synchronized IndexSchema getSchema() {
		// A fresh schema is built on every call, so changes to the returned schema do not affect
		// the registry.
		IndexSchema schema = new IndexSchema();

		for (Map.Entry<String, SchemaEntry> entry : entries.entrySet()) {
			schema.updateEntry(entry.getKey(), entry.getValue());
		}

		return schema;
	}
}
