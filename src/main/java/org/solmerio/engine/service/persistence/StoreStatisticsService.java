/*
 * Produces a semicolon-separated table with one row per store of the chosen storage system. Each
 * row gives the entry count, the total, key and value byte sizes, and the average key and value
 * sizes. The base class selects the project or global storage system and returns the writer
 * output. This override prints the header and then scans each store in sorted name order.
 */
package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.util.Arrays;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Store Statistics Service */
@ASolmeRioService(id = "store-size", scopes = { ESolmeRioServiceScope.PROJECT,
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns plain text providing some statistics on the size of the stores.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on store utilization.")
public class StoreStatisticsService extends StoreServiceBase {

	/** Separator to be used in the output. */
	private static final String SEPARATOR = ";";

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem,
			HttpQuery query, PrintWriter writer) throws StorageException {
		// print header
		writer.println(StringUtils.concat(Arrays.asList("Name", "Entries",
				"Overall Size", "Overall Key Size", "Overall Value Size",
				"Average Key Size", "Average Value Size"), SEPARATOR));

		for (String storeName : CollectionUtils.sort(storageSystem.getSchema()
				.getEntryNames())) {
			// A fresh callback for each store keeps the counts per store rather than summed across
			// the storage system.
			StatisticsCollectingCallback callback = new StatisticsCollectingCallback();

			storageSystem.openStore(storeName)
					.scan(new byte[0], callback);
			// Example: a store with 2 entries, keys of 3 and 5 bytes and 10 value bytes in total
			// gives "name;2;18;8;10;4.0;5.0". An empty store divides by 1 and shows averages of
			// 0.0.
			writer.println(storeName + SEPARATOR + callback.toCsvString(SEPARATOR));
		}
	}
}
