/*
 * Loads stores from the files in a directory into the chosen storage system, using each file's
 * name as the store name, and reports the entry counts as plain text. The base class selects the
 * project or global storage system and wraps the output. This override lists the directory, passes
 * each readable regular file through the auto-decompressing wrapper, and hands the stream to the
 * import utility.
 */
package org.solmerio.engine.service.persistence;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Service for importing stores from a directory. */
@ASolmeRioService(id = "store-import", scopes = { ESolmeRioServiceScope.PROJECT,
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Imports all stores into the given project or the global store (if no project was given).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on import performed. "
		+ "The parameter (after the slash) must be a path of a directory in which the backups are located.")
public class StoreImportService extends StoreServiceBase {

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem,
			HttpQuery query, PrintWriter writer) throws StorageException {
		File directory = new File(query.getTarget());
		writer.println("Importing from " + directory.getAbsolutePath());

		// listFiles returns null when the path is not a directory or cannot be read; that case is
		// reported instead of iterated.
		File[] files = directory.listFiles();
		if (files == null) {
			writer.println("Failed to read from directory " + directory);
			return;
		}

		try {
			for (File file : files) {
				// Subdirectories and unreadable files are skipped without any message.
				if (file.isFile() && file.canRead()) {
					String name = file.getName();
					DataInputStream in = null;
					try {
						in = new DataInputStream(
								FileSystemUtils.autoDecompressStream(
										new BufferedInputStream(
												new FileInputStream(file))));
						int numEntries = StorageUtils.importStore(
								storageSystem.openStore(name), in);
						writer.println("Read " + numEntries + " entries for "
								+ name);
					} finally {
						// Closing in finally releases the file even when the import throws. Such
						// an IOException leaves the whole loop, so later files are not imported,
						// and its stack trace ends the report.
						FileSystemUtils.close(in);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace(writer);
		}
	}
}
