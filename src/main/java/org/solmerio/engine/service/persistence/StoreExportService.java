/*
 * Writes each store of the chosen storage system into its own gzip-compressed file in a target
 * directory and reports progress as plain text. The base class picks the project or global storage
 * system and turns the writer output into the response. This override reads the optional store
 * filters, prepares the directory, and then exports every matching store named in the schema. A
 * failure for one store is reported and the loop goes on with the next store.
 */
package org.solmerio.engine.service.persistence;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Service for exporting stores into a directory. */
@ASolmeRioService(id = "store-export", scopes = { ESolmeRioServiceScope.PROJECT,
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Performs a full backup of all stores in the given project or the global store (if no project was given).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on backup performed. "
		+ "The parameter (after the slash) must be a path of a writable directory into which the backups should be placed.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = StoreExportService.STORE_PARAMETER, description = "If this is given, only the store of given name is exported. May be provided more than once.")
public class StoreExportService extends StoreServiceBase {

	/** Name of store parameter, only this store is exported. */
	public static final String STORE_PARAMETER = "store";

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem,
			HttpQuery query, PrintWriter writer) throws StorageException {
		// This is null when the query has no store parameter. The set drops repeated names, and an
		// empty set later means that every store is exported.
		String[] storeParameters = query.getParameters().get(STORE_PARAMETER);
		Set<String> stores = new HashSet<String>();
		if (storeParameters != null) {
			stores.addAll(Arrays.asList(storeParameters));
		}

		// The query target is used as the directory path; a relative path resolves against the
		// process working directory.
		File directory = new File(query.getTarget());
		try {
			FileSystemUtils.ensureDirectoryExists(directory);
			writer.println("Exporting into " + directory.getAbsolutePath());
		} catch (IOException e) {
			writer.println("Failed to write to directory " + directory + ":");
			e.printStackTrace(writer);
			// When preparing the directory fails, the stack trace is the whole report and no store
			// is exported.
			return;
		}

		for (String name : storageSystem.getSchema().getEntryNames()) {
			// if there are exclusive stores and this store is not listed, skip
			// it
			if (!stores.isEmpty() && !stores.contains(name)) {
				continue;
			}

			// Each output file is named exactly like its store, so an existing file of that name
			// is overwritten. Try-with-resources closes the chain even on error, and closing the
			// gzip stream writes its trailer.
			try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
					new BufferedOutputStream(new FileOutputStream(new File(directory, name)))))) {
				int numEntries = StorageUtils.exportStore(storageSystem.openStore(name), out);
				writer.println("Wrote " + numEntries + " entries for " + name);
			} catch (IOException e) {
				writer.println("Failed to export " + name + ":");
				e.printStackTrace(writer);
			}
		}
	}
}
