package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index for metric schema and sources.
 * <p>
 * Note that the metric sources are not saved using the metric directory
 * serialization protocol. Instead they are just serialized using the usual
 * {@code Serializable} mechanism.
 * 
 */
@Index(name = "(dynamic)", options = {
		EStorageOption.COMPRESSED, EStorageOption.HISTORIZED })
public class MetricSchemaIndex extends ProjectIndexWithDynamicNameBase {

	/** Name of the index */
	public static final String NAME = "metric-schema";

	/** Key used in the store for the schema */
	private static final String SCHEMA_KEY = "schema";

	/** Key used in the store for the metric sources */
	private static final String SOURCES_KEY = "sources";

	/** Constructor, setting the underlying store. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the public schema without the hidden entries. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getSchema(true);
	}

	/** Returns the metric schema */
	public MetricDirectorySchema getSchema(boolean publicOnly)
			throws StorageException {
		// Returns null if no schema has been stored, and in that case publicOnly has no effect.
		MetricDirectorySchema schema = (MetricDirectorySchema) StorageUtils
				.deserialize(store.getWithString(SCHEMA_KEY));

		if (publicOnly && schema != null) {
			List<MetricDirectorySchemaEntry> entries = schema.getEntries();
			// A new schema is built, so the stored one is left unchanged and the hidden entries
			// are skipped in their original order.
			schema = new MetricDirectorySchema();
			for (MetricDirectorySchemaEntry entry : entries) {
				if (!entry.isHidden()) {
					schema.addEntry(entry);
				}
			}
		}

		return schema;
	}

	/** Sets the metric schema */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
	}

	/** Returns the metric sources */
	@SuppressWarnings("unchecked")
	public List<IMetricSource> getMetricSources() throws StorageException {
		// The list order defines the value offsets used by the synchronizers and must match the
		// schema order.
		return (List<IMetricSource>) StorageUtils.deserialize(store
				.getWithString(SOURCES_KEY));
	}

	/** Sets the metric sources */
	public void setMetricSources(List<IMetricSource> metricSources)
			throws StorageException {
		// The list is copied into an ArrayList so that the stored object is serializable whatever
		// list type the caller passes.
		store.putWithString(SOURCES_KEY, StorageUtils.serialize(new ArrayList<IMetricSource>(metricSources)));
	}

}
