/*
 * Reports the total key-plus-value byte size of the global storage system and of each project's
 * storage system as plain text. After the administrative check, the global size is printed first.
 * Each key of the project index opened on the root provider is then wrapped in a schema-aware
 * storage system and measured the same way. The sizes come from a full scan of every store, so the
 * cost grows with the amount of stored data.
 */
package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service providing an overview of the storage sizes. */
@ASolmeRioService(id = "store-overview", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
public class StoreSizeOverviewService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		getPermissions().checkAccessAdministrativeServices();

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		writer.println("Global storage: " + formatByteCount(getStorageSystemSize(getGlobalStorageSystem())));
		writer.println();

		IStorageSystemProvider rootStorageSystem = getServiceInfo().getRootStorageSystemProvider();
		// The index is opened on the root provider, and its keys are passed directly as the names
		// to openStorageSystem below.
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		List<String> projects = projectIndex.getAllKeys();

		writer.println("Projects");
		for (String project : projects) {
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					rootStorageSystem.openStorageSystem(project));
			writer.println("   " + project + ": " + formatByteCount(getStorageSystemSize(projectStorageSystem)));
		}

		writer.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Formats the given byte count with unit and thousands separator. */
	private static final String formatByteCount(long bytes) {
		// Locale.US fixes the grouping character, so 1234567 becomes "1,234,567 bytes" whatever
		// the server locale is.
		return NumberFormat.getIntegerInstance(Locale.US).format(bytes) + " bytes";
	}

	/** Returns the size of the given storage system. */
	private static final long getStorageSystemSize(SchemaAwareStorageSystem storageSystem) throws StorageException {
		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();

		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			IStore store = storageSystem.openStore(storeName);
			// One callback accumulates over all stores, so the returned sum covers the whole
			// storage system; the sorted order does not change the total.
			store.scan(new byte[0], callback);
		}

		return callback.getKeySize() + callback.getValueSize();
	}
}
